/*
 * Button handler for the retry dialog. Retry starts a fresh copy task unless one is still running,
 * in which case the dialog stays open; finish closes both the dialog and the activity.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class RestoreDialogListener implements ConfirmClickListener {
    
    final RestoreAppFragment fragment;
    private final ConfirmDialog dialog;

    
    RestoreDialogListener(RestoreAppFragment restoreAppFragment,
            ConfirmDialog confirmDialog) {
        fragment = restoreAppFragment;
        dialog = confirmDialog;
    }

    @Override
    public void onPositive() {
        if  (fragment.copyTask != null && fragment.copyTask.getStatus() != AsyncTask.Status.FINISHED)
            Log.d("RestoreAppFragment", "mRestoreNoteCopyTask is running");
        else {
            // The task constructor hides the start buttons and shows the progress circle, so it is
            // created here on the main thread before execute.
            fragment.infoText.setText(R.string.note_restore_process_info);
            fragment.copyTask = new RestoreNoteCopyTask(fragment, 
                    fragment.getActivity());
            fragment.copyTask.execute();
            
            dialog.dismiss();
        }
    }

    @Override
    public void onNegative() {
        dialog.dismiss();
        fragment.getActivity().finish();
    }
}
