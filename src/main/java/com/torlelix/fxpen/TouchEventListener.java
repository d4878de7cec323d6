package com.torlelix.fxpen;

import com.torlelix.fxpen.render.ControlPointListener;

/**
 * Appends each control point the stroke renderer accepts to the stroke being drawn.
 */
class TouchEventListener implements ControlPointListener {

	final FXRenderer renderer;

	TouchEventListener(FXRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void onControlPoint(float x, float y, float pressure, float size, long timestamp) {
		DataManager contents = renderer.surfaceView.noteContents;
		if (contents != null && contents.getCurrentItem() instanceof Stroke) {
			((Stroke) contents.getCurrentItem()).addPoint(x, y, pressure, size, timestamp);
		}
	}
}
