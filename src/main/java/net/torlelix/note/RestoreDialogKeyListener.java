/*
 * Key listener for RestoreAppFragment's dialog that consumes no key: onKey always returns false,
 * so every key gets the dialog's default handling.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class RestoreDialogKeyListener implements DialogInterface.OnKeyListener {

    final RestoreAppFragment fragment;
    
    RestoreDialogKeyListener(RestoreAppFragment restoreAppFragment) {
        fragment = restoreAppFragment;
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        return false;
    }
}
