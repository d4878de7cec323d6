/*
 * Back-key handler for the download progress dialog: while progress is below 100 it cancels the
 * download and dismisses the dialog, and once progress reaches 100 it consumes the key.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class NoteDownloadKeyListener implements DialogInterface.OnKeyListener {
	final NoteDownloader downloader;
	
	NoteDownloadKeyListener(NoteDownloader downloader) {
		this.downloader = downloader;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("NoteDownloader", "DownloadNote() - KeyEvent.KEYCODE_BACK");
			
			// Below 100 the key is left unconsumed by returning false after the cancel; at 100 or
			// more, returning true blocks the back key. Other keys always return false.
			if(NoteDownloader.progressDialog.getProgress() < 100)
			{
				// cancel download.
				downloader.downloadTask.cancelDownload();
				downloader.downloadTask = null;
				
				NoteDownloader.progressDialog.dismiss();
				NoteDownloader.progressDialog = null;
			}
			else return true;
		}
		return false;
	}
}
