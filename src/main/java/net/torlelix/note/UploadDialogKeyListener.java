/*
 * The back key on the upload dialog stops the upload and shows the dialog's circle. Returning
 * false leaves the key unconsumed, so the dialog's own back handling still runs.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class UploadDialogKeyListener implements DialogInterface.OnKeyListener {

	final UploadHandler handler;
	
	UploadDialogKeyListener(UploadHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.uploader.cancelUpload();
			handler.uploader.progressDialog.showCircle();
		}
		
		return false;
	}
}
