/*
 * Both dialog buttons do the same thing: they dismiss the dialog first and then finish the
 * activity, so neither choice keeps the viewer open.
 */
package net.torlelix.note.stlviewer;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

/**
 * Closes the low memory dialog and the viewer with it.
 */
class DialogCloseListener implements ConfirmClickListener {

	final STLActivity activity;
	private final ConfirmDialog dialog;

	DialogCloseListener(STLActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onPositive() {
		dialog.dismiss();
		activity.finish();
	}

	@Override
	public void onNegative() {
		dialog.dismiss();
		activity.finish();
	}
}
