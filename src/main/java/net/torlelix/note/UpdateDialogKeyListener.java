/*
 * Key listener for the update error dialog that consumes no key, so every key, back included, gets
 * the dialog's default handling.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class UpdateDialogKeyListener implements DialogInterface.OnKeyListener {

	final UpdateAppFragment fragment;

	UpdateDialogKeyListener(UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}
}
