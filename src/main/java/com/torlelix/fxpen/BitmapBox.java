package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Selection frame of an image (object 3) or text (object 4) item. It draws those items as
 * textured quads, holds a working copy of the selected one, and moves, resizes, rotates (in steps
 * of the angle step) or deletes that copy through its frame and handles. Items keep GL
 * coordinates; touches arrive in page pixels.
 */
class BitmapBox {

	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform mat4 uMVP;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVP * vec4(aPosition, 0.0, 1.0);\n" +
			"    vTexCoord = aTexCoord;\n" +
			"}";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform vec4 uColor;\n" +
			"uniform int uUseTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = uUseTexture == 1 ? texture2D(sTexture, vTexCoord) : uColor;\n" +
			"}";

	// Touch modes: 1 move, 2 resize, 3 rotate, 5 delete.
	private static final int MOVE = 1, RESIZE = 2, ROTATE = 3, DELETE = 5;

	private final Context context;
	private SceneObject current;
	private int touchMode = MOVE;
	private float lastX, lastY;
	private int[] colors;
	private int lineColor = 0xff2196f3;
	private float handleSize;
	private int angleStep = 1;
	private int program, texture, positionLocation, texCoordLocation, mvpLocation, colorLocation, useTextureLocation;
	private final FloatBuffer positions = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer texCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	BitmapBox(Context context) {
		this.context = context;
		this.handleSize = FxUtils.dpToPx(context, 12);
		texCoords.put(new float[] { 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f }).position(0);
	}

	/**
	 * Builds the GL program and texture; colors are the page colours the frame colour is taken
	 * from.
	 */
	void initialize(GL10 gl, int width, int height, int[] colors) {
		this.colors = colors;
		program = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVP");
		colorLocation = GLES20.glGetUniformLocation(program, "uColor");
		useTextureLocation = GLES20.glGetUniformLocation(program, "uUseTexture");
		texture = TextureLoader.loadTexture(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), true);
	}

	/**
	 * The frame takes the page colour of that index, when there is one.
	 */
	void setLineColor(int index) {
		if (colors != null && index >= 0 && index < colors.length) {
			lineColor = colors[index];
		}
	}

	/**
	 * Handle size in dp; 0 or less keeps the size.
	 */
	void setHandleSize(int size) {
		if (size > 0) {
			handleSize = FxUtils.dpToPx(context, size);
		}
	}

	/**
	 * Rotation snaps to multiples of this many degrees (at least 1).
	 */
	void setAngleStep(int step) {
		angleStep = Math.max(1, step);
	}

	/**
	 * Selects an item: a copy of it becomes the working item, with the same timestamp.
	 */
	void setData(SceneObject data) {
		destroyCurrentData();
		if (data instanceof ImageData) {
			current = new ImageData(3, (ImageData) data);
		} else if (data instanceof TextData) {
			current = new TextData(context, 3, (TextData) data);
		}
	}

	SceneObject getCurrentData() {
		return current;
	}

	void destroyCurrentData() {
		if (current != null) {
			current.release();
			current = null;
		}
	}

	int getTouchMode() {
		return touchMode;
	}

	/**
	 * True when the touch is on the working item or one of its handles; the touch mode tells
	 * which. Handles keep their size on screen, so they are larger in page pixels when zoomed out.
	 */
	boolean onTouchDown(float x, float y, float scale) {
		if (current == null) {
			return false;
		}
		float[][] corners = screenCorners(current);
		float reach = handleSize / scale;
		lastX = x;
		lastY = y;
		float[] top = midpoint(corners[0], corners[1]);
		float[] rotate = { top[0] + (top[0] - corners[3][0]) * 0.15f, top[1] + (top[1] - corners[3][1]) * 0.15f };
		if (near(corners[0], x, y, reach)) {
			touchMode = DELETE;
		} else if (near(corners[2], x, y, reach)) {
			touchMode = RESIZE;
		} else if (near(rotate, x, y, reach)) {
			touchMode = ROTATE;
		} else if (contains(current, x, y)) {
			touchMode = MOVE;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves or resizes the working item by the touch movement since the last call.
	 */
	void onTouchMove(float x, float y) {
		if (current == null) {
			return;
		}
		float[] from = FxUtils.toNormalizedCoords(lastX, lastY);
		float[] to = FxUtils.toNormalizedCoords(x, y);
		float dx = to[0] - from[0], dy = to[1] - from[1];
		float[] b = bounds(current);
		if (touchMode == RESIZE) {
			float minimum = FxUtils.toNormalizedSize(handleSize * 2, handleSize * 2)[0];
			setSize(current, Math.max(minimum, b[2] + dx), Math.max(minimum, b[3] - dy));
		} else {
			setPosition(current, b[0] + dx, b[1] + dy);
		}
		lastX = x;
		lastY = y;
	}

	/**
	 * Turns the working item so that its top faces the touch, snapped to the angle step, and
	 * returns the angle in degrees.
	 */
	int updateAngle(float x, float y) {
		if (current == null) {
			return 0;
		}
		float[] b = bounds(current);
		float[] center = FxUtils.toScreenCoords(b[0] + b[2] / 2f, b[1] - b[3] / 2f);
		int angle = (int) Math.round(FxUtils.getAngleDegrees(x, y, center[0], center[1]) / angleStep) * angleStep % 360;
		if (current instanceof ImageData) {
			((ImageData) current).setRotation(angle);
		} else {
			((TextData) current).setRotation(angle);
		}
		return angle;
	}

	/**
	 * Draws the working item with its frame and handles.
	 */
	void drawSelected(float[] mvp) {
		if (current == null) {
			return;
		}
		drawUnselected(current, mvp);
		float[][] corners = screenCorners(current);
		float[] line = new float[8];
		for (int i = 0; i < 4; i++) {
			float[] p = FxUtils.toNormalizedCoords(corners[i][0], corners[i][1]);
			line[i * 2] = p[0];
			line[i * 2 + 1] = p[1];
		}
		drawShape(line, GLES20.GL_LINE_LOOP, mvp);
		float[] top = midpoint(corners[0], corners[1]);
		float[] rotate = { top[0] + (top[0] - corners[3][0]) * 0.15f, top[1] + (top[1] - corners[3][1]) * 0.15f };
		drawHandle(corners[0], mvp);
		drawHandle(corners[2], mvp);
		drawHandle(rotate, mvp);
	}

	/**
	 * Draws an image or text item as a textured quad.
	 */
	void drawUnselected(SceneObject item, float[] mvp) {
		Bitmap bitmap = item instanceof ImageData ? ((ImageData) item).getBitmap()
				: item instanceof TextData ? ((TextData) item).getBitmap() : null;
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		float[][] corners = screenCorners(item);
		float[] quad = new float[8];
		for (int i = 0; i < 4; i++) {
			float[] p = FxUtils.toNormalizedCoords(corners[i][0], corners[i][1]);
			quad[i * 2] = p[0];
			quad[i * 2 + 1] = p[1];
		}
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glUniform1i(useTextureLocation, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		draw(quad, GLES20.GL_TRIANGLE_FAN, mvp);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	void releaseBuffers() {
		destroyCurrentData();
		if (program != 0) {
			GLES20.glDeleteProgram(program);
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
			program = 0;
		}
	}

	private void drawHandle(float[] center, float[] mvp) {
		float h = handleSize / 2f;
		float[] quad = new float[8];
		float[][] c = { { -h, -h }, { h, -h }, { h, h }, { -h, h } };
		for (int i = 0; i < 4; i++) {
			float[] p = FxUtils.toNormalizedCoords(center[0] + c[i][0], center[1] + c[i][1]);
			quad[i * 2] = p[0];
			quad[i * 2 + 1] = p[1];
		}
		drawShape(quad, GLES20.GL_TRIANGLE_FAN, mvp);
	}

	private void drawShape(float[] vertices, int mode, float[] mvp) {
		GLES20.glUseProgram(program);
		GLES20.glUniform1i(useTextureLocation, 0);
		GLES20.glUniform4f(colorLocation, (lineColor >> 16 & 0xff) / 255f, (lineColor >> 8 & 0xff) / 255f,
				(lineColor & 0xff) / 255f, 1f);
		draw(vertices, mode, mvp);
	}

	private void draw(float[] vertices, int mode, float[] mvp) {
		positions.put(vertices).position(0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvp, 0);
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
		GLES20.glEnableVertexAttribArray(positionLocation);
		texCoords.position(0);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glDrawArrays(mode, 0, 4);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);
	}

	/**
	 * {left, top, width, height, rotation} in GL coordinates.
	 */
	private static float[] bounds(SceneObject item) {
		if (item instanceof ImageData) {
			ImageData image = (ImageData) item;
			return new float[] { image.getPosX(), image.getPosY(), image.getWidth(), image.getHeight(), image.getRotation() };
		}
		TextData text = (TextData) item;
		return new float[] { text.getX(), text.getY(), text.getWidth(), text.getHeight(), text.getRotation() };
	}

	private static boolean contains(SceneObject item, float x, float y) {
		return item instanceof ImageData ? ((ImageData) item).containsPoint(x, y) : ((TextData) item).hitTest(x, y);
	}

	private static void setPosition(SceneObject item, float x, float y) {
		if (item instanceof ImageData) {
			((ImageData) item).setPosition(x, y);
		} else {
			((TextData) item).setPosition(x, y);
		}
	}

	private static void setSize(SceneObject item, float width, float height) {
		if (item instanceof ImageData) {
			((ImageData) item).setSize(width, height);
		} else {
			((TextData) item).setSize(width, height);
		}
	}

	/**
	 * Corners in page pixels, turned about the centre: top-left, top-right, bottom-right,
	 * bottom-left.
	 */
	private static float[][] screenCorners(SceneObject item) {
		float[] b = bounds(item);
		float[] topLeft = FxUtils.toScreenCoords(b[0], b[1]);
		float[] bottomRight = FxUtils.toScreenCoords(b[0] + b[2], b[1] - b[3]);
		float cx = (topLeft[0] + bottomRight[0]) / 2f, cy = (topLeft[1] + bottomRight[1]) / 2f;
		float[][] corners = { topLeft, { bottomRight[0], topLeft[1] }, bottomRight, { topLeft[0], bottomRight[1] } };
		for (int i = 0; i < 4; i++) {
			corners[i] = FxUtils.rotatePoint(b[4], cx, cy, corners[i][0], corners[i][1]);
		}
		return corners;
	}

	private static float[] midpoint(float[] a, float[] b) {
		return new float[] { (a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f };
	}

	private static boolean near(float[] point, float x, float y, float reach) {
		return Math.abs(point[0] - x) <= reach && Math.abs(point[1] - y) <= reach;
	}
}
