/*
 * When a canvas dialog is shown, disables the menu, page, pen and eraser buttons so they can't be
 * pressed while it is open.
 */
package net.torlelix.note;

import android.content.DialogInterface;

class CanvasShowListener implements android.content.DialogInterface.OnShowListener {

	final CanvasActivity canvas;
	CanvasShowListener(CanvasActivity canvasactivity) {
		super();
		canvas = canvasactivity;
	}

	public void onShow(DialogInterface dialoginterface) {
		canvas.menuButton.setEnabled(false);
		canvas.pageButton.setEnabled(false);
		canvas.penButton.setEnabled(false);
		canvas.eraserButton.setEnabled(false);
	}
}
