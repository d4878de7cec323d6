/*
 * Starts the download task when the progress dialog reports it is shown; downloadNote assigns that
 * task right after calling show().
 */
package net.torlelix.note;

import android.content.DialogInterface;

class NoteDownloadShowListener implements DialogInterface.OnShowListener {
	final NoteDownloader downloader;
	
	NoteDownloadShowListener(NoteDownloader downloader) {
		this.downloader = downloader;
	}
	
	@Override
	public void onShow(DialogInterface dialog)
	{
		// start the download task.
		downloader.downloadTask.execute();
	}
}
