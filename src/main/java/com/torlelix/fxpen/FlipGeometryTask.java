package com.torlelix.fxpen;

/**
 * Runs on the GL thread before a flip: the page on screen and the page it turns to go to the flip
 * effect, forward to the next page, else to the previous one.
 */
class FlipGeometryTask implements Runnable {

	final FXRenderer renderer;
	private final boolean forward;

	FlipGeometryTask(FXRenderer renderer, boolean forward) {
		this.renderer = renderer;
		this.forward = forward;
	}

	@Override
	public void run() {
		BookController book = renderer.surfaceView.pageStore;
		PageImage target = forward ? book.getNextPageData() : book.getPreviousPageData();
		BufferSlice pixels = target != null ? target.pageBuffer : null;
		renderer.flipEffect.setBoundingRects(-1f, 1f, 1f, -1f, -1f, 1f, 1f, -1f);
		if (forward) {
			renderer.flipEffect.setBackPage(renderer.frameTextures[renderer.mainFboIndex], pixels);
		} else {
			renderer.flipEffect.setFrontPage(pixels, renderer.frameTextures[renderer.mainFboIndex]);
		}
	}
}
