/*
 * Under surfaceView.lock, saves the frame as the thumbnail of addedPageIndex unless that index is
 * -1 or the frame is null or empty. It then always resets the index to -1 and needsReload to
 * false, and wakes every thread waiting on the lock.
 */
package com.torlelix.fxpen;

import android.util.Log;

class ThumbnailSaveTask implements Runnable {
	final FXRenderer owner;
	private final BufferSlice frame;
	
	ThumbnailSaveTask(final FXRenderer owner, final BufferSlice frame) {
		this.owner = owner;
		this.frame = frame;
	}
	
	@Override
	public void run() {
		Log.i("FXRender", "[c] CaptureNSaveFullThumbnail() - run()+ " + owner.surfaceView.addedPageIndex);
		synchronized (owner.surfaceView.lock) {
			if (owner.surfaceView.addedPageIndex != -1 && frame != null && frame.buffer.capacity() > 0) {
				owner.surfaceView.pageStore.saveThumbnail(owner.surfaceView.addedPageIndex, frame);
			}
			owner.surfaceView.addedPageIndex = -1;
			owner.surfaceView.needsReload = false;
			owner.surfaceView.lock.notifyAll();
		}
		Log.i("FXRender", "[c] CaptureNSaveFullThumbnail() - run()");
	}
}
