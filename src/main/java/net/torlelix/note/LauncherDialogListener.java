/*
 * Confirming closes the dialog and finishes the LauncherActivity; declining does nothing here.
 */
package net.torlelix.note;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class LauncherDialogListener implements ConfirmClickListener {
	final LauncherActivity launcher;
	private final ConfirmDialog dialog;

	LauncherDialogListener(LauncherActivity la, ConfirmDialog cd) {
		launcher = la;

		dialog = cd;
	}

	@Override
	public void onPositive() {
		dialog.dismiss();
		launcher.finish();
	}

	@Override
	public void onNegative() {
		// Do nothing
	}
}
