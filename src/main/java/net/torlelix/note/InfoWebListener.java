package net.torlelix.note;

/**
 * Only onNoteDeleted does anything. The other callbacks are intentionally empty.
 */
class InfoWebListener implements NoteUploadListener {
	final InfoWebActivity activity;

	InfoWebListener(InfoWebActivity ia) {
		activity = ia;
	}

	@Override
	public void onUploadStarted() {
	}

	@Override
	public void onUploadCanceled() {
	}

	@Override
	public void onNoteOpened(String noteTitle) {
	}

	@Override
	public void onNoteRenamed(String noteTitle) {
	}

	@Override
	public void onNoteSaved(String noteTitle, boolean opened, int width, int height, int fileSize) {
	}

	@Override
	public void onNoteClosed() {
	}

	@Override
	public void onNoteDeleted(String noteTitle) {
		// forward the page info to the handler
		if (activity.handler != null) {
			// The note title is posted as message 7, which InfoWebHandler parses as JSON page
			// info. It is dropped when there is no handler.
			activity.handler.obtainMessage(7, noteTitle).sendToTarget();
		}
	}

	@Override
	public void onUploadResult(int result, String title, String id) {
	}

	@Override
	public void onPageChanged() {
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
	}

	@Override
	public void onLockChanged(boolean locked) {
	}
}
