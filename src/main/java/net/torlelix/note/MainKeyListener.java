/*
 * Dialog key listener for MainActivity that returns false for every key, so default key handling
 * always runs.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MainKeyListener implements DialogInterface.OnKeyListener {
	final MainActivity main;

	MainKeyListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}
}
