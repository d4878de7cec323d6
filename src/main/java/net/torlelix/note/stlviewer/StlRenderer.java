/*
 * Runs on the GL thread through the three Renderer callbacks. onSurfaceCreated builds the program
 * once, and onSurfaceChanged sets an orthographic projection from the surface's aspect.
 * onDrawFrame reads the view's model, scale, rotations and translation anew on each frame, so
 * changes made on the view show at the next draw.
 */
package net.torlelix.note.stlviewer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.torlelix.fxpen.ShaderUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the view's model in one colour with a diffuse light from the viewer. The model is moved by
 * the view's translation, then rotated about x and y, then scaled.
 */
class StlRenderer implements GLSurfaceView.Renderer {

	/**
	 * The normal gets w 0, so uModel's translation leaves it alone. abs lights back faces like
	 * front ones, and the 0.35 floor keeps side-on faces from going black: a face square to the
	 * view gets 1.0, an edge-on face 0.35.
	 */
	private static final String vertexShader =
			"uniform mat4 uMVP;\n" +
			"uniform mat4 uModel;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec3 aNormal;\n" +
			"varying float vLight;\n" +
			"void main() {\n" +
			"  vec3 n = normalize((uModel * vec4(aNormal, 0.0)).xyz);\n" +
			"  vLight = 0.35 + 0.65 * abs(n.z);\n" +
			"  gl_Position = uMVP * aPosition;\n" +
			"}\n";
	private static final String fragmentShader =
			"precision mediump float;\n" +
			"uniform vec4 uColor;\n" +
			"varying float vLight;\n" +
			"void main() {\n" +
			"  gl_FragColor = vec4(uColor.rgb * vLight, uColor.a);\n" +
			"}\n";

	private final STLSurfaceView view;
	float[] colorVector = { 0.96f, 0.34f, 0.3f, 1.0f };

	private final float[] projection = new float[16];
	private final float[] modelMatrix = new float[16];
	private final float[] mvp = new float[16];
	private int program;

	StlRenderer(STLSurfaceView view) {
		this.view = view;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
		// Depth testing is needed because triangles are drawn in array order, not sorted by
		// distance.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// onDrawFrame skips drawing while program is 0.
		program = ShaderUtils.createProgram(vertexShader, fragmentShader);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The max guards a zero height. A 1080 x 1920 surface gives ratio 0.5625, so x spans
		// -0.5625 to 0.5625 while y spans -1 to 1, and depth spans -10 to 10.
		float ratio = (float) width / Math.max(1, height);
		Matrix.orthoM(projection, 0, -ratio, ratio, -1.0f, 1.0f, -10.0f, 10.0f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The buffers are taken once, so a model cleared meanwhile is drawn whole or not at all.
		StlFile model = view.model;
		FloatBuffer vertices = model == null ? null : model.getVertexBuffer();
		FloatBuffer normals = model == null ? null : model.getNormalBuffer();
		if(program == 0 || vertices == null || normals == null) {
			return;
		}
		// Each call multiplies on the right, so vertices take these steps from the bottom up: the
		// translation first, then the y rotation, then the x rotation, then the scale.
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.scaleM(modelMatrix, 0, view.scale, view.scale, view.scale);
		Matrix.rotateM(modelMatrix, 0, view.rotationX, 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(modelMatrix, 0, view.rotationY, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(modelMatrix, 0, view.translation[0], view.translation[1], 0.0f);
		Matrix.multiplyMM(mvp, 0, projection, 0, modelMatrix, 0);

		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModel"), 1, false, modelMatrix, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, colorVector, 0);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int normal = GLES20.glGetAttribLocation(program, "aNormal");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(normal);
		GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 0, normals);
		// Capacity is in floats with three per vertex, so this is three vertices for each
		// triangle.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertices.capacity() / 3);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(normal);
	}
}
