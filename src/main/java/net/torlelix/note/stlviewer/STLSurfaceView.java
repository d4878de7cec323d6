/*
 * Renders a model through StlRenderer and turns touch gestures into the view state the renderer
 * reads: scale, a two-value translation and two rotation angles. init must be called before the
 * view is used; it selects an OpenGL ES 2 context, installs the renderer in render-when-dirty
 * mode, and hooks up touch and pinch handling. Each gesture step updates these fields and calls
 * requestRender, so a frame is drawn only after something changes. setModel resets zoom and
 * rotation and swaps in a new model.
 */
package net.torlelix.note.stlviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

public class STLSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

	private final String logTag = "STLSurfaceView";
	private Context context;
	private StlRenderer renderer;
	
	/**
	 * Recorded in surfaceChanged before the size is passed on to the superclass.
	 */
	int surfaceWidth;
	int surfaceHeight;
	
	StlFile model;
	
	private float lastTouchX;
	private float lastTouchY;
	private float deltaX;
	private float deltaY;
	
	Bitmap bitmap;
	
	/**
	 * Pinch zoom clamps scale to [minScale, maxScale]; resetValues restores initialScale, while
	 * the field starts at 0.01 until setModel is called.
	 */
	private final float initialScale = 0.005F;
	private final float minScale = 0.002F;
	private final float maxScale = 0.1F;
	private final float rotationFactor = 0.5625F;
	
	float scale = 0.01f;
	/**
	 * Holds the x and y offsets, set by setTranslation and shifted by drag.
	 */
	float[] translation = new float[2];
	
	/**
	 * Rotation angles in degrees, which rotate keeps within [0, 360].
	 */
	float rotationX = 0.0f;
	float rotationY = 0.0f;
	private boolean multiTouch = false;
	private boolean dragMode = false;
	
	private ScaleGestureDetector scaleDetector = null;

	public STLSurfaceView(Context context) {
		super(context);
		
		Log.i(logTag, "STLSurfaceView(Context context)");
	}
	
	public STLSurfaceView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		
		Log.i(logTag, "STLSurfaceView(Context context, AttributeSet attrSet)");
	}
	
	public void init(Context context, Bitmap bitmap) {
		Log.i(logTag, "Init()");
		
		this.context = context;
		this.bitmap = bitmap;
		
		setEGLContextClientVersion(2);
		renderer = new StlRenderer(this);
		setRenderer(renderer);
		// Frames are drawn only after requestRender, which is why every gesture path calls it.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Asks to keep the GL context across pause; the device may still discard it.
		setPreserveEGLContextOnPause(true);
		
		setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(this.context, this);
		// Placeholder model until setModel supplies the real one.
		model = new StlFile(this.context);

	}
	
	@Override
	public void onResume() {
		Log.i(logTag, "onResume()");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Log.i(logTag, "onPause()");
		super.onPause();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(logTag, "surfaceCreated()");
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(logTag, "surfaceChanged()");
		surfaceWidth = width;
		surfaceHeight = height;
		super.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(logTag, "surfaceDestroyed()");
		super.surfaceDestroyed(holder);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// The pinch detector is fed only after a second pointer has gone down.
		if(multiTouch) {
			scaleDetector.onTouchEvent(event);
		}
		
		// getAction() is not masked, so pointer events carry the pointer index in their upper
		// bits, and the plain constants match only index 0.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i(logTag, "onTouch() :: MotionEvent.ACTION_DOWN");
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			requestRender();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case 261:
			Log.i(logTag, "onTouch() :: MotionEvent.ACTION_POINTER_DOWN");
			multiTouch = true;
			requestRender();
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i(logTag, "onTouch() :: MotionEvent.ACTION_MOVE");
			// One-finger moves rotate the model, or pan it in drag mode; no moves act while
			// multiTouch is set.
			if(!multiTouch) {
				if(dragMode) {
					drag(event.getX(), event.getY());
				}
				else {
					rotate(event.getX(), event.getY());
				}
			}
			
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			requestRender();
			break;
		case MotionEvent.ACTION_UP:
			Log.i(logTag, "onTouch() :: MotionEvent.ACTION_UP");
			// multiTouch clears only when the last finger lifts, so the finger left after a pinch
			// does not rotate the model.
			multiTouch = false;
			requestRender();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case 262:
			Log.i(logTag, "onTouch() :: MotionEvent.ACTION_POINTER_UP");
			requestRender();
			break;
		}
		lastTouchX = event.getX();
		lastTouchY = event.getY();
		
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		Log.i(logTag, "onScaleBegin() is call");
		return true;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.i(logTag, "onScale() is call");
		// The factor compounds; for example, scale 0.08 times 1.5 gives 0.12, which is clamped to
		// 0.1.
		scale *= detector.getScaleFactor();
		
		if(scale < minScale) {
			scale = minScale;
		}
		else if(scale > maxScale) {
			scale = maxScale;
		}
		
		requestRender();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		Log.i(logTag, "onScaleEnd()");
	}
	
	public void setTranslation(double modelWidth, double modelHeight) {
			// Centres the model horizontally, for example modelWidth 200 gives an x offset of -100.
			translation[0] = ((float)(modelWidth / 2.0)) * -1.0f;
			// y is half the height, positive; for example, a height of 100 gives 50.
			translation[1] = (float)(modelHeight / 2.0);
	}
	
	private void drag(float x, float y) {
		Log.i(logTag, "Drag()");
		
		deltaX = x - lastTouchX;
		deltaY = y - lastTouchY;
		
		// Vertical panning is inverted while rotationX lies strictly between 90 and 270; for
		// example, deltaY 10 moves the model 10 × 0.5625 / 5 = 1.125 units.
		if(rotationX > 90 && rotationX < 270) {
			translation[1] -= (deltaY * rotationFactor) / 5.0f;
		}
		else {
			translation[1] += (deltaY * rotationFactor) / 5.0f;
		}
		
		if(rotationY > 90 && rotationY < 270) {
			translation[0] -= (deltaX * rotationFactor) / 5.0f;
		}
		else {
			translation[0] += (deltaX * rotationFactor) / 5.0f;
		}
		
	}
	
	private void rotate(float x, float y) {
		Log.i(logTag, "Rotate()");
		
		deltaX = x - lastTouchX;
		deltaY = y - lastTouchY;

		// Vertical finger motion turns the model about X and horizontal motion turns it about Y;
		// for example, 40 px gives 22.5 degrees.
		rotationX += deltaY * rotationFactor;
		rotationY += deltaX * rotationFactor;

		// keep both angles within [0, 360]
		if(rotationX > 360) {
			rotationX %= 360;
		}
		else if(rotationX < 0) {
			// Negative angles wrap upward; for example, -30 becomes 330, while exactly 360 is left
			// unchanged.
			rotationX = 360 + (rotationX % 360);
		}

		if(rotationY > 360) {
			rotationY %= 360;
		}
		else if(rotationY < 0) {
			rotationY = 360 + (rotationY % 360);
		}
	}
	
	private void resetValues() {
		Log.i(logTag, "InitValues()");
		// Translation is not reset here.
		scale = initialScale;
		rotationX = 0.0f;
		rotationY = 0.0f;
		multiTouch = false;
	}
	
	/**
	 * Resets zoom and rotation before swapping the model and requesting a frame.
	 */
	public void setModel(StlFile model) {
		Log.i(logTag, "SetLoadFile()");
		resetValues();
		this.model = model;
		requestRender();
	}
	
	public void setColor(int red, int green, int blue, int alpha) {
		Log.i(logTag, "SetColor()");
		// Channels are normalised to 0 to 1 (255 gives 1.0); no render is requested, so the colour
		// shows on the next drawn frame.
		renderer.colorVector[0] = red / 255.0f;
		renderer.colorVector[1] = green / 255.0f;
		renderer.colorVector[2] = blue / 255.0f;
		renderer.colorVector[3] = alpha / 255.0f;
	}
	
}
