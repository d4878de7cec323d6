/*
 * Renders one page of the open note to a bitmap off the main thread and passes it to a listener.
 * The capture runs under the manager's surface view lock, which closeNote and awaitSurface also
 * take, so a close waits for it. Any failure yields null, which is logged instead of reported.
 */
package net.torlelix.note;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class LoadSNotePageTask extends AsyncTask<Void, Integer, Bitmap> {
	final SNoteManager manager;
	
	final int pageIndex;
	
	final PageLoadListener listener;
	
	public LoadSNotePageTask(SNoteManager manager, int pageIndex, PageLoadListener listener) {
		this.manager = manager;
		Log.i("SNoteManager", "[c] LoadSNotePageTask()+");
		
		this.pageIndex = pageIndex;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap captured = null;
		try {
			Log.i("SNoteManager", "[c] doInBackground() - mSpenSurfaceView.setPageDoc:" + pageIndex);
			synchronized (manager.surfaceView) {
				// A task cancelled with interruption sees the flag here, clears it, skips the page
				// switch and returns null.
				if (!Thread.interrupted()) {
					manager.surfaceView.setPageDoc(manager.noteDoc.getPage(pageIndex), false);
					captured = manager.surfaceView.capturePage(0.8F);
				}
			}
		} catch (Exception e) {
			// This also catches the exception from locking on a surface view that closeNote has
			// already set to null.
			e.printStackTrace();
		}
		
		return captured;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();		
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		Log.i("SNoteManager", "[c] onProgressUpdate() - " + progress[0]);
	}

	@Override
	protected void onPostExecute(Bitmap captured) {
		if  (listener != null && captured != null) {
			listener.onPageLoaded(pageIndex, captured);
		} else {
			Log.e("SNoteManager", "[c] LoadSNotePageTask - onPostExecute null!");
		}
	}
}
