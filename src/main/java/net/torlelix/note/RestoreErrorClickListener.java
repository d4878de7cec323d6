/*
 * OK handler for a low-space error found during a restore; it makes the same setFirstRun call as
 * the on-resume notice and closes the activity.
 */
package net.torlelix.note;

import android.view.View;

class RestoreErrorClickListener implements View.OnClickListener {

    final RestoreNoteCopyTask task;

    RestoreErrorClickListener(RestoreNoteCopyTask restoreNoteCopyTask) {
        this.task = restoreNoteCopyTask;
    }

    @Override
    public void onClick(View v) {
        NoteUtils.setFirstRun(task.fragment.getActivity(), 0, true);
        task.fragment.getActivity().finish();
    }

}
