package net.torlelix.note;

import android.view.View;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class MainExitDialogListener implements ConfirmClickListener {
	final MainActivity main;
	private final boolean isLoggedIn;
	private final ConfirmDialog dialog;

	MainExitDialogListener(MainActivity ma, boolean b, ConfirmDialog cd) {
		main = ma;
		isLoggedIn = b;

		dialog = cd;
	}

	@Override
	public void onPositive() {
		if (main.backUpRestoreLayout != null) {
			// The flag is showUnknownErrorDialog's isRestore: retry restores (mode 1) or backs up (0).
			int isBackup = isLoggedIn ? 1 : 0;
			main.backUpRestoreLayout.setModeAndState(isBackup, 11);
		}

		if (isLoggedIn) {
			main.doNoteFileRestore();
		} else {
			main.doNoteFileBackup();
		}

		dialog.dismiss();
	}

	@Override
	public void onNegative() {
		if (main.backUpRestoreLayout != null) {
			// The layout is hidden only if it is currently shown.
			if (main.backUpRestoreLayout.isShown()) {
				main.backUpRestoreLayout.setVisibility(View.GONE);
			}
		}

		dialog.dismiss();
	}
}
