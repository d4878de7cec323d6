package com.torlelix.fxpen;

/**
 * Runs on a worker thread after a page is added: stores the captured view of the page left as its
 * scaled thumbnail and in the pool.
 */
class AddPageThumbnailTask implements Runnable {

	final FXRenderer renderer;
	private final BufferSlice pixels;
	private final int pageIndex;

	AddPageThumbnailTask(FXRenderer renderer, BufferSlice pixels, int pageIndex) {
		this.renderer = renderer;
		this.pixels = pixels;
		this.pageIndex = pageIndex;
	}

	@Override
	public void run() {
		renderer.surfaceView.pageStore.updateScaleThumbnailAfterSave(pixels, pageIndex, true);
	}
}
