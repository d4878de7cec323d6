package net.torlelix.note.stlviewer;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A triangle mesh: nine vertex floats and nine normal floats (the facet normal at each vertex) per
 * triangle, in direct buffers the renderer can draw. A new instance is empty.
 */
public class StlFile {

	private FloatBuffer vertices;
	private FloatBuffer normals;
	private int triangleCount = 0;

	public StlFile(Context context) {
	}

	void setMesh(float[] vertexArray, float[] normalArray) {
		vertices = toBuffer(vertexArray);
		normals = toBuffer(normalArray);
		triangleCount = vertexArray.length / 9;
	}

	private static FloatBuffer toBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array).position(0);
		return buffer;
	}

	public int getTriangleCount() {
		return triangleCount;
	}

	/**
	 * Each call returns a view positioned at 0, so the saver and the GL thread never move each
	 * other's position.
	 */
	public FloatBuffer getVertexBuffer() {
		return vertices == null ? null : vertices.duplicate();
	}

	public FloatBuffer getNormalBuffer() {
		return normals == null ? null : normals.duplicate();
	}

	public void clear() {
		vertices = null;
		normals = null;
		triangleCount = 0;
	}
}
