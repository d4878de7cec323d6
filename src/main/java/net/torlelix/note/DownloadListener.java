/*
 * Callbacks DownloadFileTask makes during a download; some run off the UI thread.
 */
package net.torlelix.note;

public interface DownloadListener {
	void onDownloadStart();
	void onFileSaved(String fileName);
	void onDownloadProgress(int progress);
	void onSuccess();
	void onFailure();
	void onCancel();
}
