/*
 * Button listener for the upload error dialog: the positive button dismisses it, and the negative
 * callback does nothing.
 */
package net.torlelix.note;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class ErrorDialogListener implements ConfirmClickListener {
    private final ConfirmDialog dialog;
    final UploadFragment fragment;

    ErrorDialogListener(UploadFragment fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    public void onPositive() {
        this.dialog.dismiss();
    }

    public void onNegative() {
    }
}
