/*
 * Key listener for a LauncherActivity dialog that returns false for every key. No key event is
 * consumed, so default handling applies.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class LauncherKeyListener implements DialogInterface.OnKeyListener {
	final LauncherActivity launcher;

	LauncherKeyListener(LauncherActivity la) {
		launcher = la;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}
}
