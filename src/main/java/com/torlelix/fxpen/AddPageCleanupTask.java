package com.torlelix.fxpen;

/**
 * Runs on a worker thread after a page is added: saves the full-page capture of the page left as
 * its thumbnail, then releases a page load waiting on the view's lock.
 */
class AddPageCleanupTask implements Runnable {

	final FXRenderer renderer;
	private final BufferSlice pixels;
	private final int pageIndex;

	AddPageCleanupTask(FXRenderer renderer, BufferSlice pixels, int pageIndex) {
		this.renderer = renderer;
		this.pixels = pixels;
		this.pageIndex = pageIndex;
	}

	@Override
	public void run() {
		FXSurfaceView view = renderer.surfaceView;
		synchronized (view.lock) {
			if (pageIndex >= 0 && pixels != null) {
				view.pageStore.saveThumbnail(pageIndex, pixels);
			}
			view.addedPageIndex = -1;
			view.lock.notifyAll();
		}
	}
}
