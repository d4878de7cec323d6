/*
 * Shows on screen the toast messages that NoteDownloader.showErrorAndReset posts, then closes the
 * shared progress dialog if it is still showing.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class NoteDownloadHandler extends Handler {
	final NoteDownloader downloader;
	
	NoteDownloadHandler(NoteDownloader downloader) {
		this.downloader = downloader;
	}
	
	@Override
    public void handleMessage(Message msg)
    {
		super.handleMessage(msg);
    	
    	// Must stay equal to NoteDownloader's MSG_TOAST (100); messages with any other what value
    	// fall through the switch and are ignored.
    	final int MSG_TOAST = 100;
    	
    	switch(msg.what)
    	{
    		case MSG_TOAST:
    		{
    			String message = (String)msg.obj;
    			Toast.makeText(downloader.context, message, Toast.LENGTH_SHORT).show();
    			
    			// close download progress dialog
    			if(NoteDownloader.progressDialog != null  &&  NoteDownloader.progressDialog.isShowing())
    	        {
    	        	NoteDownloader.progressDialog.dismiss();
    	        	// Nulling the static field lets isDialogShowing report false and lets
    	        	// downloadNote open a new dialog.
    	        	NoteDownloader.progressDialog = null;
    	        }
    		}
    		break;
    	}
    }
}
