/*
 * Unlocks the canvas activity's UI when the back key reaches a dialog, so closing the dialog with
 * back does not leave the screen locked.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class CanvasBackKeyListener implements DialogInterface.OnKeyListener {
    final CanvasActivity activity;

    CanvasBackKeyListener(CanvasActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves the key to the dialog's default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("CanvasActivity", "UI Unlock - ShowSNoteFileLists(), onKey() backkey");
            this.activity.setUiEnabled(true);
        }

        return false;
    }
}
