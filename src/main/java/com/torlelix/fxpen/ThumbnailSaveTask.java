package com.torlelix.fxpen;

import android.util.Log;

/**
 * Saves one captured frame and then releases anyone waiting for the capture to finish.
 */
class ThumbnailSaveTask implements Runnable {
	final FXRenderer owner;
	private final PixelBuffer frame;
	
	ThumbnailSaveTask(final FXRenderer owner, final PixelBuffer frame) {
		this.owner = owner;
		this.frame = frame;
	}
	
	@Override
	public void run() {
		Log.i("FXRender", "[c] CaptureNSaveFullThumbnail() - run()+ " + owner.surfaceView.captureIndex);
		synchronized (owner.surfaceView.captureLock) {
			if (owner.surfaceView.captureIndex != -1 && frame != null && frame.buffer.capacity() > 0) {
				owner.surfaceView.thumbnailSaver.saveThumbnail(owner.surfaceView.captureIndex, frame);
			}
			// The capture state is reset and waiters are woken even when nothing was saved, so a
			// waiter is not left blocked on a skipped or empty frame.
			owner.surfaceView.captureIndex = -1;
			owner.surfaceView.capturing = false;
			owner.surfaceView.captureLock.notifyAll();
		}
		Log.i("FXRender", "[c] CaptureNSaveFullThumbnail() - run()");
	}
}
