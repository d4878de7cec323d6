package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogKeyListener3 implements DialogInterface.OnKeyListener {

	final UpdateAppFragment fragment;

	DialogKeyListener3(UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning false leaves every key to the dialog's default handling.
		return false;
	}
}
