/*
 * Cancel-button handler for the download progress dialog: it cancels the running download task,
 * clears the downloader's task reference so a later downloadNote builds a new one, then dismisses
 * and clears the shared static dialog.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.dialog.ProgressCancelListener;

class NoteDownloadCancelListener implements ProgressCancelListener {
	final NoteDownloader downloader;
	
	NoteDownloadCancelListener(NoteDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onButtonClick() {
		Log.i("NoteDownloader", "DownloadNote() - OnCancel()");
		
		// cancel download.
		downloader.downloadTask.cancelDownload();
		downloader.downloadTask = null;
		
		NoteDownloader.progressDialog.dismiss();
		NoteDownloader.progressDialog = null;
	}
}
