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
        // Key code 4 is the back key. Returning false leaves the key to the dialog's default
        // handling.
        if(keyCode == 4) {
            Log.i("CanvasActivity", "UI Unlock - ShowSNoteFileLists(), onKey() backkey");
            this.activity.setUiEnabled(true);
        }

        return false;
    }
}
