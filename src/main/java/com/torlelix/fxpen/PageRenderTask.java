package com.torlelix.fxpen;

import android.opengl.GLES20;

/**
 * Runs on the GL thread when a pinch starts during a stroke: the stroke just ended is drawn into
 * the full-page buffer, the way drawing mode 1 does for a finished stroke.
 */
class PageRenderTask implements Runnable {

	final FXSurfaceView view;

	PageRenderTask(FXSurfaceView view) {
		this.view = view;
	}

	@Override
	public void run() {
		FXRenderer renderer = view.renderer;
		if (view.needsSave && view.lastItem != null) {
			view.needsSave = false;
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.frameBuffers[renderer.otherFboIndex]);
			renderer.pageDrawer.lastStrokeList = null;
			renderer.drawDataItem(view.lastItem, renderer.identityMatrix);
			view.lastItem = null;
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}
}
