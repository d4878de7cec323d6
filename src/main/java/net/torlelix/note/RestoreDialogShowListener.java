/*
 * Show listener for RestoreAppFragment's dialog whose onShow does nothing; it only keeps a
 * reference to the fragment.
 */
package net.torlelix.note;

import android.content.DialogInterface;

class RestoreDialogShowListener implements DialogInterface.OnShowListener {

    final RestoreAppFragment fragment;
    
    RestoreDialogShowListener(RestoreAppFragment restoreAppFragment) {
        fragment = restoreAppFragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
    
}
