/*
 * Skip handler for the restore offer: it makes two setFirstRun calls with false and replaces the
 * restore screen without restoring anything.
 */
package net.torlelix.note;

import android.view.View;

class RestoreLaterClickListener implements View.OnClickListener {

    final RestoreAppFragment fragment;

    RestoreLaterClickListener(RestoreAppFragment restoreAppFragment) {
        this.fragment = restoreAppFragment;
    }

    @Override
    public void onClick(View v) {
        NoteUtils.setFirstRun(fragment.getActivity(), 0, false);
        NoteUtils.setFirstRun(fragment.getActivity(), 1, false);
        
        MainActivity activity = (MainActivity)fragment.getActivity();
        // If pen files are already present the optimize screen comes next, otherwise the guide;
        // the same choice is made after a successful restore.
        if (MainActivity.hasPenFiles(fragment.getActivity())) 
            activity.replaceFragmentAllowingStateLoss(
                    new OptimizeAppFragment(203, true),
                    OptimizeAppFragment.getClassName(), false);
        else
            activity.replaceFragmentAllowingStateLoss(
                    new GuideFragment(true),
                    GuideFragment.getClassName(), false);
    }

}
