/*
 * Click handler for FileListDialog's button that forwards a press to the dialog's listener as
 * onConfirm. It reads the listener at click time, so a listener set later still receives the
 * press.
 */
package net.torlelix.note.dialog;

import android.view.View;

class OkButtonListener implements android.view.View.OnClickListener {

	final FileListDialog dialog;
	
	OkButtonListener(FileListDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		if(dialog.listener != null) {
			this.dialog.listener.onConfirm();
		}
	}
}
