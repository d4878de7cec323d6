/*
 * On the back key in a canvas dialog, clears the open flag, restores the controls and closes the
 * dialog; returning false leaves the key unconsumed.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.view.KeyEvent;

class CanvasKeyListener implements android.content.DialogInterface.OnKeyListener {

	final CanvasActivity canvas;
	
	CanvasKeyListener(CanvasActivity canvasactivity) {
		super();
		canvas = canvasactivity;
	}

	public boolean onKey(DialogInterface dialoginterface, int keyCode,
			KeyEvent keyevent) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			canvas.dialogOpen = false;
			canvas.restoreControls();
			canvas.closeDialog();
		}
		return false;
	}
}
