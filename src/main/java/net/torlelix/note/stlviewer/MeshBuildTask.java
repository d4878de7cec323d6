package net.torlelix.note.stlviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

/**
 * Builds a relief from the page bitmap: a plate whose top rises where the page is dark, closed by
 * side walls and a bottom. The bitmap is sampled on a grid of at most maxCells cells a side, and one
 * cell is one model unit. Progress, the finished model, and the errors go to the activity's
 * handler; the task stops when interrupted or when the handler is gone.
 */
class MeshBuildTask implements Runnable {

	private final String logTag = "MeshBuildTask";
	private final int maxCells = 256;
	private final float baseHeight = 2.0f;
	private final float reliefHeight = 3.0f;

	final STLActivity activity;

	private float[] heights;
	private int columns;
	private float[] vertices;
	private float[] normals;
	private int index;

	MeshBuildTask(STLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Bitmap bitmap = activity.bitmap;
		if(bitmap == null) {
			send(4, 0, 0, null);
			return;
		}
		try {
			int step = (Math.max(bitmap.getWidth(), bitmap.getHeight()) + maxCells - 1) / maxCells;
			columns = Math.max(2, bitmap.getWidth() / step);
			int rows = Math.max(2, bitmap.getHeight() / step);
			Bitmap grid = Bitmap.createScaledBitmap(bitmap, columns, rows, true);
			int[] pixels = new int[columns * rows];
			grid.getPixels(pixels, 0, columns, 0, 0, columns, rows);
			if(grid != bitmap) {
				grid.recycle();
			}
			
			// Darkness by luma, weighted by alpha, so ink rises and a blank or clear page stays flat.
			heights = new float[pixels.length];
			for(int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				float darkness = 1.0f - (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255.0f;
				heights[i] = baseHeight + reliefHeight * darkness * Color.alpha(c) / 255.0f;
			}
			
			int w = columns - 1;
			int h = rows - 1;
			int triangles = 2 * w * h + 4 * w + 4 * h + 2;
			vertices = new float[triangles * 9];
			normals = new float[triangles * 9];
			index = 0;
			
			int percent = -1;
			for(int r = 0; r < h; r++) {
				if(Thread.currentThread().isInterrupted() || activity.handler == null) {
					Log.i(logTag, "stopped");
					return;
				}
				for(int c = 0; c < w; c++) {
					quad(c, r, true, c, r + 1, true, c + 1, r + 1, true, c + 1, r, true);
				}
				if(r * 100 / h != percent) {
					percent = r * 100 / h;
					send(1, percent, 0, null);
				}
			}
			
			// Walls, walking the outline counter-clockwise as seen from above, so they face out.
			for(int r = 0; r < h; r++) {
				wall(0, r, 0, r + 1);
				wall(w, r + 1, w, r);
			}
			for(int c = 0; c < w; c++) {
				wall(c, h, c + 1, h);
				wall(c + 1, 0, c, 0);
			}
			quad(0, 0, false, w, 0, false, w, h, false, 0, h, false);
			
			StlFile model = new StlFile(activity);
			model.setMesh(vertices, normals);
			send(1, 100, 0, null);
			send(2, w, h, model);
		} catch(OutOfMemoryError e) {
			Log.e(logTag, "OutOfMemoryError");
			vertices = null;
			normals = null;
			send(3, 0, 0, null);
		} catch(IllegalStateException e) {
			// onDestroy recycled the bitmap while it was being read.
			Log.e(logTag, "bitmap recycled");
		}
	}

	private void send(int what, int arg1, int arg2, Object obj) {
		Handler handler = activity.handler;
		if(handler != null) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}

	private void wall(int c0, int r0, int c1, int r1) {
		quad(c0, r0, false, c1, r1, false, c1, r1, true, c0, r0, true);
	}

	/**
	 * Two triangles for the grid points p0..p3 given counter-clockwise as seen from outside; x is
	 * the column and y minus the row, z the height on top or 0 at the bottom.
	 */
	private void quad(int c0, int r0, boolean top0, int c1, int r1, boolean top1, int c2, int r2, boolean top2, int c3, int r3, boolean top3) {
		float[] p0 = point(c0, r0, top0);
		float[] p2 = point(c2, r2, top2);
		triangle(p0, point(c1, r1, top1), p2);
		triangle(p0, p2, point(c3, r3, top3));
	}

	private float[] point(int c, int r, boolean top) {
		return new float[] { c, -r, top ? heights[r * columns + c] : 0.0f };
	}

	private void triangle(float[] a, float[] b, float[] c) {
		float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
		float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
		float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		if(length > 0) {
			nx /= length;
			ny /= length;
			nz /= length;
		}
		for(int i = 0; i < 3; i++) {
			float[] p = i == 0 ? a : (i == 1 ? b : c);
			normals[index] = nx;
			normals[index + 1] = ny;
			normals[index + 2] = nz;
			vertices[index++] = p[0];
			vertices[index++] = p[1];
			vertices[index++] = p[2];
		}
	}
}
