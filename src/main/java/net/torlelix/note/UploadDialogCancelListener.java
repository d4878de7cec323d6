/*
 * Cancel button of the upload dialog: stops the uploader's task, then switches the still-open
 * dialog to its circle display.
 */
package net.torlelix.note;

import net.torlelix.note.dialog.ProgressCancelListener;

class UploadDialogCancelListener implements ProgressCancelListener {
	
	final UploadHandler handler;
	
	UploadDialogCancelListener(UploadHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onButtonClick() {
		handler.uploader.cancelUpload();
		handler.uploader.progressDialog.showCircle();
	}
}
