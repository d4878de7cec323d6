/*
 * Drives the upload dialog on the uploader's handler thread. Message 1 builds and shows a fresh
 * dialog, 2 switches it to the upload title, 3 sets progress from arg1, 4 closes it, and 5 closes
 * it and notifies the listener. Cases 2 to 5 do nothing to the dialog when none exists.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import net.torlelix.note.dialog.CustomProgressDialog;

class UploadHandler extends Handler {
	final NoteUploader uploader;
	
	UploadHandler(NoteUploader uploader) {
		super();
		this.uploader = uploader;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
			case 1: // prepare dialog
				// Any earlier dialog is dismissed and released first, so repeated uploads do not
				// stack dialogs.
				Log.d("NoteUploader", "MSG_PREPARE_DIALOG");
				// 진행 상태 창을 띄운다. 
				if (uploader.progressDialog != null) {
					if (uploader.progressDialog.isShowing())
						uploader.progressDialog.dismiss();
					uploader.progressDialog = null;
				}
				uploader.progressDialog = new CustomProgressDialog(uploader.context);
				// A touch outside does not close the dialog; the cancel button and back key
				// listeners both stop the upload instead.
				uploader.progressDialog.setCanceledOnTouchOutside(false);
				uploader.progressDialog.setBaseText(uploader.context.getString(R.string.connecting));
				uploader.progressDialog.setProgress(0);
				uploader.progressDialog.setDotsAnimated(true);
				uploader.progressDialog.setButtonText(uploader.context.getString(R.string.cancel));
				uploader.progressDialog.setButtonListener(new UploadDialogCancelListener(this));
				uploader.progressDialog.setOnKeyListener(new UploadDialogKeyListener(this));
				uploader.progressDialog.show();
				break;
			
			case 2: // start dialog
				Log.d("NoteUploader", "MSG_START_DIALOG");
				if (uploader.progressDialog != null) {
					uploader.progressDialog.setDotsAnimated(false);
	                uploader.progressDialog.setBaseText(uploader.context.getString(R.string.upload_dialog_title));
				}
				break;
				
			case 3: // update progress
				if (uploader.progressDialog != null) {
					// arg1 is passed to setProgress unchanged, as the sender gave it.
					int progress = msg.arg1;
					uploader.progressDialog.setProgress(progress);
				}
	        	break;
	        	
			case 4: // finish dialog
				Log.d("NoteUploader", "MSG_FINISH_DIALOG");
				if (uploader.progressDialog != null && uploader.progressDialog.isShowing())
					uploader.progressDialog.dismiss();
				break;
				
			// Dismisses the dialog, then reports through the listener's onUploadFailed.
			case 5: // finish upload
				// 다이얼로그를 닫고 리스너에 알린다. 
				if (uploader.progressDialog != null && uploader.progressDialog.isShowing())
					uploader.progressDialog.dismiss();
				
				if (uploader.listener != null)
					uploader.listener.onUploadFailed();
				break;
		}
	}
}
