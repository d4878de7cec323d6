/*
 * Handles the confirm dialog for a MainActivity backup or restore. Confirming sets the progress
 * layout's mode and runs the chosen operation again. Declining hides the layout if it is shown.
 * Both close the dialog.
 */
package net.torlelix.note;

import android.view.View;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class MainExitDialogListener implements ConfirmClickListener {
	final MainActivity main;
	private final boolean isRestore;
	private final ConfirmDialog dialog;

	MainExitDialogListener(MainActivity ma, boolean isRestore, ConfirmDialog cd) {
		main = ma;
		this.isRestore = isRestore;

		dialog = cd;
	}

	@Override
	public void onPositive() {
		if (main.backUpRestoreLayout != null) {
			// Retry restores (mode 1) or backs up (0).
			int mode = isRestore ? 1 : 0;
			main.backUpRestoreLayout.setModeAndState(mode, 11);
		}

		// isRestore picks the same operation as the mode passed to the layout above.
		if (isRestore) {
			main.doNoteFileRestore();
		} else {
			main.doNoteFileBackup();
		}

		dialog.dismiss();
	}

	@Override
	public void onNegative() {
		if (main.backUpRestoreLayout != null) {
			if (main.backUpRestoreLayout.isShown()) {
				main.backUpRestoreLayout.setVisibility(View.GONE);
			}
		}

		dialog.dismiss();
	}
}
