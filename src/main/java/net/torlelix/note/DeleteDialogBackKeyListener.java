package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class DeleteDialogBackKeyListener implements DialogInterface.OnKeyListener {
    final CanvasActivity activity;

    DeleteDialogBackKeyListener(CanvasActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key unlocks the UI, and returning false leaves default handling to the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("CanvasActivity", "UI Unlock - ShowDeleteDialog(), OnKey() backkey");
            this.activity.setUiEnabled(true);
        }

        return false;
    }
}
