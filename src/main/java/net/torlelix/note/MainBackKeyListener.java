/*
 * Dialog key listener that consumes the back key, so the dialog cannot be closed with it. Every
 * other key falls through to default handling.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MainBackKeyListener implements DialogInterface.OnKeyListener {
	final MainActivity main;

	MainBackKeyListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
