/*
 * Tells the canvas activity through onDialogShown once a dialog this listener is set on has been
 * shown.
 */
package net.torlelix.note;

import android.content.DialogInterface;

class CanvasDialogShowListener implements DialogInterface.OnShowListener {
    final CanvasActivity activity;

    CanvasDialogShowListener(CanvasActivity activity) {
        this.activity = activity;
    }

    public void onShow(DialogInterface dialog) {
        this.activity.onDialogShown();
    }
}
