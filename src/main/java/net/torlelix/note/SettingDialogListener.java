package net.torlelix.note;

import com.torlelix.fxpen.LogFlags;

import net.torlelix.note.dialog.ActionCallback;
import net.torlelix.note.dialog.SelectModeDialog;

class SettingDialogListener implements ActionCallback {

	final SettingFragment fragment;
	private final SelectModeDialog dialog;

	SettingDialogListener(SettingFragment f, SelectModeDialog dialog) {
		this.fragment = f;
		this.dialog = dialog;
	}

	@Override
	public void onAction() {
		// Returns true when pen drawing mode was chosen; finger drawing follows that choice.
		boolean isPenDrawingMode = dialog.saveSelectedMode();
		LogFlags.setPenDrawingMode(isPenDrawingMode);
		// Refresh before dismissing, so the mode row shows the new setting.
		fragment.refreshAdapter();
		dialog.dismiss();
	}

}
