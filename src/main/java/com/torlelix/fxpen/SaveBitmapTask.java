package com.torlelix.fxpen;

/**
 * Runs on the GL thread: captures the current page from the full-page buffer, stores it as the
 * page's pixels and thumbnail, then reports the id through message 7 (onThumbnailSaved).
 */
class SaveBitmapTask implements Runnable {

	final FXSurfaceView view;
	private final int id;

	SaveBitmapTask(FXSurfaceView view, int id) {
		this.view = view;
		this.id = id;
	}

	@Override
	public void run() {
		FXRenderer renderer = view.renderer;
		BufferSlice pixels = renderer.captureFromGLSurface(null, renderer.frameTextures[renderer.otherFboIndex]);
		if (pixels != null && view.pageStore != null) {
			view.pageStore.setPixelBuffer(pixels);
			view.pageStore.saveThumbnail(view.pageStore.getPageIndex(), pixels);
			view.needsReload = false;
		}
		if (view.handler != null) {
			view.handler.obtainMessage(7, id, 0).sendToTarget();
		}
	}
}
