package com.torlelix.fxpen;

/**
 * Runs on a worker thread when a flip starts: writes the page being left if it has unsaved edits,
 * then fills the thumbnail pool on the side the flip goes to.
 */
class BookFlagTask implements Runnable {

	final FXRenderer renderer;
	private final boolean forward;

	BookFlagTask(FXRenderer renderer, boolean forward) {
		this.renderer = renderer;
		this.forward = forward;
	}

	@Override
	public void run() {
		BookController book = renderer.surfaceView.pageStore;
		if (book.isUnsaved(book.getPageIndex()) && book.saveCurrentPage(null)) {
			book.setPageUnsaved(false);
		}
		book.updateBitmapPool(forward);
	}
}
