/*
 * Confirm-button handler set after a full copy: it replaces the current fragment of MainActivity
 * with a GuideFragment, allowing state loss.
 */
package net.torlelix.note;

import android.view.View;

class NoteCopyDoneClickListener implements View.OnClickListener {
    final ExternalNoteCopyTask task;

    NoteCopyDoneClickListener(ExternalNoteCopyTask task) {
        this.task = task;
    }

    public void onClick(View v) {
        ((MainActivity)task.fragment.getActivity()).replaceFragmentAllowingStateLoss(new GuideFragment(false), GuideFragment.getClassName(), false);
    }
}
