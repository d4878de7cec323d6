package net.torlelix.note;

/**
 * Receives the web page's calls through NoteScriptInterface, one method for each call.
 */
public interface NoteScriptListener {
	void onAlert(String alert);
	void onUserImageUploadStart();
	
	void onNoteDownloadStart(String url, boolean isNewDownload, int fileVersion, int appVersion, int lockType);
	void onLoginRequested(String url);
	void onNoteLoadPage(String jsonData);
	void onStartLoadingDialog();
	
	void onUserImageUploaded(boolean isSuccess);
	
	void onLoginFinished();
	void onShared(int shareType, String url, String noteName);
	void onLogoutFinished();
	
	void onStopLoadingDialog();
	void onLoadMainPage();
}
