package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyListener2 implements DialogInterface.OnKeyListener {

    final RestoreAppFragment fragment;
    
    DialogKeyListener2(RestoreAppFragment restoreAppFragment) {
        fragment = restoreAppFragment;
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        return false;
    }
}
