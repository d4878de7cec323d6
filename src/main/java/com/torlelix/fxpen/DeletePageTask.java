package com.torlelix.fxpen;

/**
 * Runs on a worker thread: deletes the current page, shows the page that takes its place (mode 58
 * reports the deletion) and loads that page's data.
 */
class DeletePageTask implements Runnable {

	final FXSurfaceView view;

	DeletePageTask(FXSurfaceView view) {
		this.view = view;
	}

	@Override
	public void run() {
		BookController book = view.pageStore;
		book.deletePage(view.currentPage);
		int index = book.getPageIndex();
		view.currentPage = index;
		book.resetPage(index);
		view.noteContents = book.getCurrentDataManager();
		book.updatePixelBuffer(index);
		book.startBitmapPoolInit(index);
		view.sendPageChangedMessage();
		view.renderer.mode = 58;
		view.requestRender();
		SurfaceMessageHandler handler = (SurfaceMessageHandler) view.handler;
		book.setCurrentPage(book.findPagePath(true, index), new PageLoadCallback(handler, index), new SaveProgressListener(handler));
	}
}
