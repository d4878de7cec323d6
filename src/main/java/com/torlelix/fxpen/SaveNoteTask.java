package com.torlelix.fxpen;

/**
 * Runs on the GL thread: exports the page as an image at the given scale into dir, then reports
 * the file name (null on failure) and the style through message 8 (onImageFileSaved).
 */
class SaveNoteTask implements Runnable {

	final FXSurfaceView view;
	private final int style;
	private final float scale;
	private final String dir;

	SaveNoteTask(FXSurfaceView view, int style, float scale, String dir) {
		this.view = view;
		this.style = style;
		this.scale = scale;
		this.dir = dir;
	}

	@Override
	public void run() {
		String name = view.renderer.drawByUserScale(scale, dir);
		if (view.handler != null) {
			view.handler.obtainMessage(8, style, 0, name).sendToTarget();
		}
	}
}
