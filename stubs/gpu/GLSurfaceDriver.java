package gpu;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the GPU behind a GLSurfaceView under Robolectric, which has none (see GLES20Driver
 * for the GL calls). Each view that gets a renderer gets one GL thread. Once the view is laid out,
 * its own surfaceCreated/surfaceChanged run and the renderer gets onSurfaceCreated,
 * onSurfaceChanged and a first frame on that thread; after that each requestRender draws one
 * frame there, and queued events run there in order, before the surface exists too. The GL10
 * handed to the renderer does nothing. Registered in src/test/resources/robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class GLSurfaceDriver extends ShadowGLSurfaceView {

	private static final List<ExecutorService> threads = new ArrayList<ExecutorService>();
	private static Throwable failure;

	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private ExecutorService glThread;
	private boolean laidOut;
	private volatile boolean ready;
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
					: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		glThread = Executors.newSingleThreadExecutor();
		synchronized (threads) {
			threads.add(glThread);
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!laidOut && view.getWidth() > 0 && view.getHeight() > 0) {
					laidOut = true;
					SurfaceHolder holder = view.getHolder();
					view.surfaceCreated(holder);
					view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		});
	}

	@Implementation
	protected void setEGLContextClientVersion(int version) {
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void setPreserveEGLContextOnPause(boolean preserveOnPause) {
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		run(() -> renderer.onSurfaceCreated(gl, null));
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		run(() -> {
			renderer.onSurfaceChanged(gl, width, height);
			ready = true;
			renderer.onDrawFrame(gl);
		});
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		run(event);
	}

	@Implementation
	protected void requestRender() {
		run(() -> {
			if (ready) {
				renderer.onDrawFrame(gl);
			}
		});
	}

	private void run(Runnable task) {
		if (glThread == null) {
			return;
		}
		glThread.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				t.printStackTrace();
				synchronized (threads) {
					if (failure == null) {
						failure = t;
					}
				}
			}
		});
	}

	/**
	 * Waits until every GL thread has run what was queued so far; rethrows the first error a GL
	 * thread met.
	 */
	public static void idle() throws Exception {
		List<Future<?>> marks = new ArrayList<Future<?>>();
		synchronized (threads) {
			for (ExecutorService thread : threads) {
				marks.add(thread.submit(() -> { }));
			}
		}
		for (Future<?> mark : marks) {
			mark.get();
		}
		synchronized (threads) {
			if (failure != null) {
				Throwable t = failure;
				failure = null;
				throw new AssertionError("GL thread failed", t);
			}
		}
	}
}
