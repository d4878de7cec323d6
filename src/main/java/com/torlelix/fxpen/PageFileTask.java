package com.torlelix.fxpen;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Runs on a worker thread to open a note. A saved note is brought from its external folder into
 * the cache: the page to show, the page infos and the thumbnails first, the other pages once that
 * page is loading. A temp note is already in the cache and is marked to be saved whole. The page
 * data is then loaded through PageLoadCallback, which ends in renderer mode 60.
 */
class PageFileTask implements Runnable {

	final FXSurfaceView view;
	private final boolean isTemp;
	private final int pageIndex;

	PageFileTask(FXSurfaceView view, boolean isTemp, int pageIndex) {
		this.view = view;
		this.isTemp = isTemp;
		this.pageIndex = pageIndex;
	}

	@Override
	public void run() {
		BookController book = view.pageStore;
		int count = book.getPageCount();
		// A note without pages (missing or broken) has no page to load: the load ends here.
		if (count <= 0) {
			if (view.progressListener != null) {
				view.progressListener.stop(true, true, false);
			}
			return;
		}
		if (!isTemp) {
			try {
				String page = File.separator + "Page_" + pageIndex;
				StorageManager.copyDirectory(new File(book.getFxdataDir(false) + page), new File(book.getFxdataDir(true) + page));
				for (int i = 0; i < count; i++) {
					String info = File.separator + i + "_info.page";
					if (StorageManager.fileExists(book.getNoteDir(false) + info)) {
						StorageManager.copyFile(book.getNoteDir(false) + info, book.getNoteDir(true) + info);
					}
				}
				StorageManager.copyDirectory(new File(book.getThumbnailDir(false)), new File(book.getThumbnailDir(true)));
			} catch (IOException e) {
				Log.e("FXSurfaceView", "LoadNoteFile, copy error");
				e.printStackTrace();
				// Without the copied page data the page fails to load, as a failed read does.
				view.changePage(pageIndex, 9);
				return;
			}
			// The pool started before the copy is filled again from the copied thumbnails.
			book.startBitmapPoolInit(pageIndex);
		}
		if (view.progressListener != null) {
			view.progressListener.onProgress(100, 50);
		}
		// The page starts empty, so the view has data to draw until the load replaces it.
		book.resetPage(pageIndex);
		if (isTemp) {
			view.setLoadTempData();
			// The cached page is what gets loaded; the empty one must not be saved over it first.
			book.setPageUnsaved(false);
		} else {
			view.setLoadBookData();
		}
		book.updatePixelBuffer(pageIndex);
		view.sendPageChangedMessage();
		SurfaceMessageHandler handler = (SurfaceMessageHandler) view.handler;
		book.setCurrentPage(book.findPagePath(true, pageIndex), new PageLoadCallback(handler, pageIndex), new SaveProgressListener(handler));
		if (!isTemp) {
			book.copyRemainingNoteData(count, pageIndex);
		}
	}
}
