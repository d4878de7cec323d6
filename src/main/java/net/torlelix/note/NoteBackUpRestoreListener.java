package net.torlelix.note;

/**
 * The buttons of NoteBackUpRestoreLayout: cancel, start and confirm, with the layout's mode.
 */
interface NoteBackUpRestoreListener {
	void dismiss();
	void onClickStartButton(int mode);
	void onClickConfirmButton(int mode);
}
