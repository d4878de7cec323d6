/*
 * Confirm-button handler after a successful restore that moves the activity to the guide screen;
 * it reaches the fragment through the task that installed it.
 */
package net.torlelix.note;

import android.view.View;

class RestoreCompleteClickListener implements View.OnClickListener {

    final RestoreNoteCopyTask task;

    RestoreCompleteClickListener(RestoreNoteCopyTask restoreNoteCopyTask) {
        this.task = restoreNoteCopyTask;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)task.fragment.getActivity();
        activity.replaceFragmentAllowingStateLoss(
                new GuideFragment(false),
                GuideFragment.getClassName(), false);
    }

}
