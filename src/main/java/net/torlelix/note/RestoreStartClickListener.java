/*
 * Start button handler that launches the restore copy task.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

class RestoreStartClickListener implements View.OnClickListener {
    
    final RestoreAppFragment fragment;
    

    RestoreStartClickListener(RestoreAppFragment restoreAppFragment) {
        this.fragment = restoreAppFragment;
    }

    @Override
    public void onClick(View v) {
        // A task counts as running while its status is PENDING or RUNNING; a second tap then only
        // logs, so it cannot start a parallel copy into the note folder.
        if  (fragment.copyTask != null && fragment.copyTask.getStatus() != AsyncTask.Status.FINISHED)
            Log.d("RestoreAppFragment", "mRestoreNoteCopyTask is running");
        else {
            fragment.infoText.setText(R.string.note_restore_process_info);
            fragment.copyTask = new RestoreNoteCopyTask(fragment, 
                    fragment.getActivity());
            fragment.copyTask.execute();
        }
    }
}
