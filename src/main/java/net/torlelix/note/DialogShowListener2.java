package net.torlelix.note;

import android.content.DialogInterface;

class DialogShowListener2 implements DialogInterface.OnShowListener {

    final RestoreAppFragment fragment;
    
    DialogShowListener2(RestoreAppFragment restoreAppFragment) {
        fragment = restoreAppFragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
    
}
