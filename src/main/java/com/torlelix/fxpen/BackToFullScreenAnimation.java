package com.torlelix.fxpen;

/**
 * Zooms the page back to scale 1 with no pan in the given number of 17 ms frames, then resets
 * the view and lets touches through again.
 */
class BackToFullScreenAnimation implements Runnable {

	final FXSurfaceView view;
	private final long steps;

	BackToFullScreenAnimation(FXSurfaceView view, long steps) {
		this.view = view;
		this.steps = steps;
	}

	@Override
	public void run() {
		float startScale = view.scale;
		for (long i = 1; i < steps; i++) {
			// touchScale is the factor updateTransform applies to the current scale.
			float target = startScale + (1f - startScale) * i / steps;
			view.touchScale = target / view.scale;
			view.renderer.updateTransform();
			view.touchScale = 1f;
			view.requestRender();
			try {
				Thread.sleep(17);
			} catch (InterruptedException e) {
				return;
			}
		}
		view.resetView();
		view.renderer.mode = 62;
		view.requestRender();
		view.touchPaused = false;
	}
}
