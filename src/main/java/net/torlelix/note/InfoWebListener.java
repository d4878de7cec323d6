package net.torlelix.note;

/**
 * Only onNoteLoadPage does anything. The other callbacks are intentionally empty.
 */
class InfoWebListener implements NoteScriptListener {
	final InfoWebActivity activity;

	InfoWebListener(InfoWebActivity ia) {
		activity = ia;
	}

	@Override
	public void onLoginFinished() {
	}

	@Override
	public void onLogoutFinished() {
	}

	@Override
	public void onAlert(String alert) {
	}

	@Override
	public void onLoginRequested(String url) {
	}

	@Override
	public void onNoteDownloadStart(String url, boolean isNewDownload, int fileVersion, int appVersion, int lockType) {
	}

	@Override
	public void onUserImageUploadStart() {
	}

	@Override
	public void onNoteLoadPage(String jsonData) {
		// forward the page info to the handler
		if (activity.handler != null) {
			// InfoWebHandler parses the posted page info as JSON. It is dropped when there is no
			// handler.
			activity.handler.obtainMessage(NoteWebFragment.msgLoadedPageInfo, jsonData).sendToTarget();
		}
	}

	@Override
	public void onShared(int shareType, String url, String noteName) {
	}

	@Override
	public void onStartLoadingDialog() {
	}

	@Override
	public void onStopLoadingDialog() {
	}

	@Override
	public void onLoadMainPage() {
	}

	@Override
	public void onUserImageUploaded(boolean isSuccess) {
	}
}
