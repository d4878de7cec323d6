package com.torlelix.fxpen;

/**
 * Listens to the save that runs before a page load. A failed save is reported to the render
 * callback as an out-of-memory error (code 5) or a write error (code 4).
 */
class SaveProgressListener implements ToolListener {

	final SurfaceMessageHandler handler;

	SaveProgressListener(SurfaceMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onModeChanged(int mode) {
		handler.obtainMessage(15, mode, 0).sendToTarget();
	}

	@Override
	public void onSizeChanged(int size) {
	}

	@Override
	public void onPointAdded(int x, int y) {
	}

	@Override
	public void onReset() {
	}
}
