/*
 * Handles the buttons of the page delete confirmation on the canvas screen. Positive closes the
 * open menu and asks the canvas view to delete a page. Negative only dismisses the dialog and
 * unlocks the UI.
 */
package net.torlelix.note;

import android.util.Log;
import android.view.View;

import com.torlelix.fxpen.StorageManager;
import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

import java.io.File;

class DeletePageDialogListener implements ConfirmClickListener {
    private final ConfirmDialog dialog;
    final CanvasActivity activity;

    DeletePageDialogListener(CanvasActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onPositive() {
        if(this.activity.menuLayout.isShown()) {
            this.activity.menuToggle.setChecked(false);
            this.activity.menuLayout.setVisibility(View.GONE);
        }

        // Read before deletePage so that the one-page test sees the count as it was before the
        // delete.
        int notePageSize = this.activity.canvasView.getPageCount();
        // On a false result the activity is finished; when the note had exactly 1 page, its data
        // folder and note file are removed first, and if the data folder is absent only an error
        // is logged.
        if(!this.activity.canvasView.deletePage()) {
            if(notePageSize == 1) {
                String dataPath = (new StringBuilder(String.valueOf(NoteUtils.getPensoulDir(this.activity.context)))).append(File.separator).append(this.activity.noteName).toString();
                if(StorageManager.directoryExists(dataPath)) {
                    StorageManager.deleteDirectoryRecursive(dataPath);
                    StorageManager.deleteDirectoryRecursive(NoteUtils.getNoteFilePath(this.activity.context, this.activity.noteType, this.activity.noteName));
                } else {
                    Log.e("CanvasActivity", (new StringBuilder("There are no data path : ")).append(dataPath).toString());
                }
            }

            this.dialog.dismiss();
            this.activity.finish();
            Log.i("CanvasActivity", "UI Unlock - ShowDeleteDialog(), one page delete success");
            this.activity.setUiEnabled(true);
        } else {
            // On a true result only the dialog closes; the activity stays open and the UI lock is
            // not released here.
            this.dialog.dismiss();
        }
    }

    public void onNegative() {
        this.dialog.dismiss();
        Log.i("CanvasActivity", "UI Unlock - ShowDeleteDialog(), OnNegativeClick()");
        this.activity.setUiEnabled(true);
    }
}
