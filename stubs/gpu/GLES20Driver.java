package gpu;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's GL ES 2.0 calls under Robolectric. GL calls stay no-ops; objects get
 * fresh names, shaders and programs build, frame buffers are complete, glGetString answers
 * (no extensions), and glReadPixels fills the rectangle it is asked for with opaque white, as a
 * blank page would read. Registered in src/test/resources/robolectric.properties.
 */
@Implements(GLES20.class)
public class GLES20Driver {

	private static final AtomicInteger names = new AtomicInteger();

	private static void generate(int n, int[] ids, int offset) {
		for (int i = 0; i < n; i++) {
			ids[offset + i] = names.incrementAndGet();
		}
	}

	@Implementation
	protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		generate(n, framebuffers, offset);
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset) {
		generate(n, textures, offset);
	}

	@Implementation
	protected static int glCreateShader(int type) {
		return names.incrementAndGet();
	}

	@Implementation
	protected static int glCreateProgram() {
		return names.incrementAndGet();
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static int glCheckFramebufferStatus(int target) {
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR:
				return "stub";
			case GLES20.GL_RENDERER:
				return "stub GPU";
			case GLES20.GL_VERSION:
				return "OpenGL ES 2.0";
			case GLES20.GL_SHADING_LANGUAGE_VERSION:
				return "OpenGL ES GLSL ES 1.00";
			default:
				return "";
		}
	}

	@Implementation
	protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		int start = pixels.position();
		if (pixels instanceof ByteBuffer) {
			ByteBuffer bytes = (ByteBuffer) pixels;
			for (int i = start; i < Math.min(bytes.limit(), start + width * height * 4); i++) {
				bytes.put(i, (byte) 0xff);
			}
		} else if (pixels instanceof IntBuffer) {
			IntBuffer ints = (IntBuffer) pixels;
			for (int i = start; i < Math.min(ints.limit(), start + width * height); i++) {
				ints.put(i, 0xffffffff);
			}
		}
	}
}
