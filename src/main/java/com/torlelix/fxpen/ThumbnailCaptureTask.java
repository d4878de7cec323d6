package com.torlelix.fxpen;

import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 * Runs on the GL thread: reads the frame on screen and sends it to the handler as ARGB ints, top
 * row first, in a message of the given code.
 */
class ThumbnailCaptureTask implements Runnable {

	final FXSurfaceView view;
	private final android.os.Handler handler;
	private final int what;

	ThumbnailCaptureTask(FXSurfaceView view, android.os.Handler handler, int what) {
		this.view = view;
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void run() {
		int width = view.screenWidth, height = view.screenHeight;
		int[] rgba = new int[width * height];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// GL rows start at the bottom; bytes R,G,B,A read as 0xAABBGGRR.
				int c = rgba[(height - 1 - y) * width + x];
				pixels[y * width + x] = (c & 0xff00ff00) | (c << 16 & 0xff0000) | (c >> 16 & 0xff);
			}
		}
		handler.obtainMessage(what, pixels).sendToTarget();
	}
}
