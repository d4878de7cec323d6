/*
 * Hosts an OpenGL ES 2 drawing surface for a multi-page note and turns touch, stylus and hover
 * input into changes of the renderer's mode and of the current page's data. onTouch picks a path
 * by renderer.mode. Drawing mode 1 feeds points to renderer.pageDrawer and appends the vertex
 * buffers it returns to noteContents. Pan and zoom modes 21 and 22 pass pinches to the renderer
 * and compare the view matrix at release. Hold mode 4 rotates, resizes or deletes the item in
 * selectionBox. Page loading, deleting, saving and capture run on worker threads or are queued to
 * the GL thread, with results reported through handler messages and progressListener. initialize
 * and createRenderer must run before input arrives, because onTouch and most setters use pageStore
 * and renderer without null checks.
 */
package com.torlelix.fxpen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Matrix4f;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class FXSurfaceView extends GLSurfaceView 
							implements View.OnHoverListener, 
							View.OnTouchListener, DataCallback 
{
	final private String tag = "FXSurfaceView";
	
	// Renderer Mode
	final private int modeHoldSelect = 4;
	// ACTION_DOWN treats any renderer mode above this value as a transient gesture state and
	// replaces it with renderer.toolMode, so 21, 22, 53 and the page modes do not survive into a
	// new touch.
	final private int modeTransform = 20;
	@SuppressWarnings("unused")
	final private int modeDrawing = 21;
	@SuppressWarnings("unused")
	final private int modeZoomPinch = 22;
	
	@SuppressWarnings("unused")
	final private int modeLoadBook = 50;
	@SuppressWarnings("unused")
	final private int modeSaveTemp = 51;
	@SuppressWarnings("unused")
	final private int modeTextEdit = 52;
	// Mode set whenever a hold ends: on a finger down during a hold, on a double tap, on a cancel
	// or second finger during a hold, after text is attached, and by exitActiveItem.
	final private int modeHandleEdit = 53;
	// Set by drawDataToIndex together with drawProgress and drawFinished.
	final private int modeRefresh = 54;
	@SuppressWarnings("unused")
	final private int modeAddPage = 55;
	@SuppressWarnings("unused")
	final private int modeDeletePage = 56;
	// Set by addPageInnerOperation once the added page's data manager is in place.
	final private int modeSetPage = 57;
	@SuppressWarnings("unused")
	final private int modeLoadPageDone = 58;
	// Set by createRenderer as the first mode, and one of the modes onResume leaves unchanged.
	final private int modeCreate = 59;
	@SuppressWarnings("unused")
	final private int modeThumbnail = 60;
	@SuppressWarnings("unused")
	final private int modeFullThumb = 61;
	@SuppressWarnings("unused")
	final private int modeSwitch = 62;
	@SuppressWarnings("unused")
	final private int modeChange = 63;
	
	@SuppressWarnings("unused")
	final private int modeLoadFile = 100;
	@SuppressWarnings("unused")
	final private int modeLoadFileAlt = 101;
	
	@SuppressWarnings("unused")
	final private int toolPen = 1;
	@SuppressWarnings("unused")
	final private int toolEraser = 2;
	@SuppressWarnings("unused")
	final private int toolBrush = 3;
	@SuppressWarnings("unused")
	final private int toolHighlight = 4;
	@SuppressWarnings("unused")
	final private int toolMarker = 5;
	@SuppressWarnings("unused")
	final private int toolLasso = 6;
	@SuppressWarnings("unused")
	final private int toolFill = 7;
	@SuppressWarnings("unused")
	final private int toolShape = 8;
	@SuppressWarnings("unused")
	final private int toolText = 9;
	@SuppressWarnings("unused")
	final private int toolPick = 10;
	@SuppressWarnings("unused")
	final private int toolEdgeBrush = 11;
	@SuppressWarnings("unused")
	final private int toolShade = 12;
	@SuppressWarnings("unused")
	final private int toolStamp = 13;
	@SuppressWarnings("unused")
	final private int toolImage = 14;
	@SuppressWarnings("unused")
	final private int toolGrid = 15;
	@SuppressWarnings("unused")
	final private int toolSticky = 16;
	
	// Handler message posted by requestItemSlot, with the refused item type in arg1.
	final private int msgItemLimitWarning = 99;
	
	@SuppressWarnings("unused")
	final private int maxPenSize = 15;
	@SuppressWarnings("unused")
	final private int maxIdle = 500;
	// Delay of handler message 14, queued on ACTION_DOWN in modes 1 and 21. cancelLongTouch
	// removes it when the pointer moves more than 15 dp, when a second finger lands, when a stroke
	// yields vertices, and on up or cancel.
	final private int holdMs = 600;
	// Window for recognising a second tap. It is also the delay of the single-tap message 12, so a
	// second tap still has time to remove it.
	final private int doubleTapMs = 300;	
	@SuppressWarnings("unused")
	final private int lineWidth = 5;
	@SuppressWarnings("unused")
	final private int defaultDelay = 500;	

	// Divided by scale into scaledLimit when a zoomed gesture starts after a reset. With scale 2
	// the limit becomes 500.
	private final float zoomLimit = 1000f;
	// Read once in the constructor. They drive screenToPage, getPageOffset, the text editor size
	// and the size of added images.
	final int screenWidth, screenHeight;
	// Device scale factors multiplied into the zoom in the view matrix, the gesture bounds and
	// getPageOffset.
	final float screenScaleX, screenScaleY;
	@SuppressWarnings("unused")
	final private float minZoom = 1f;
	@SuppressWarnings("unused")
	final private int zeroIndex = 0, oneIndex = 1, twoIndex = 2;
	TextEditor objectEditor;
	// While true, gesture starts compute the bound values and gesture ends clear them and set
	// needsReset.
	boolean zoomEnabled = false;
	// Current zoom of the page. 1 means full screen, which animateBackToFullScreen checks exactly
	// with Float.compare.
	float scale = 1f; 
	float translateX = 0f, translateY = 0f;
	// Reset to 1 and 0 at the start of each finger or pinch gesture.
	float accumScale = 1f, accumX = 0f, accumY = 0f;
	// Set by a finger down. It is cleared by a second finger, by more than 15 dp of travel, or
	// after 500 ms. A release while it is still set becomes tap message 12 or 13 instead of a
	// normal up.
	boolean tapPending = false;
	private boolean longTouchPending = false;
	// Set when a zoomed gesture ends. The next gesture then recomputes inverseScale and
	// scaledLimit from the new scale before clearing it.
	private boolean needsReset = false;
	// Four x/y pairs: even indices hold x and odd indices hold y. They are seeded with the pinch
	// midpoint and, when one pinch finger lifts, all set to the finger that remains.
	float[] touchPoints = new float[8];
	// Set whenever page data changes. queuePageLoad uses it to decide whether the page bitmap must
	// be saved again.
	boolean needsReload = false;
	boolean loaded = false;
	// Starts true, so input is ignored until resumeTouch. animateBackToFullScreen sets it again
	// for the animation.
	boolean touchPaused = true;
	// Set by undo and redo, which ignore further calls while it is true. No method of this class
	// resets it to false.
	boolean undoPending = false;
	BitmapBox selectionBox = null;
	private int toolType = 0;
	float touchScale = 1f;
	float pinchDistance = 0f;
	private float boundLeft, boundRight, boundTop, boundBottom;
	// Timestamp of the selected or newly added item, or -1 when nothing is selected.
	long selectedItemId = -1;
	private float inverseScale, scaledLimit;
	// Position of the last ACTION_DOWN in view pixels, compared with later events for the 15 dp
	// tap and long-press slop and the 5 dp resize threshold.
	private float  downX,  downY;
	// Set when a hold press lands on touch mode 3 of the selection box. Moves then go to
	// updateAngle, and the release writes the rotation back only if it changed.
	private boolean movingItem = false;
	int selectionMode = 1;
	// Set only after a hold drag passes 5 dp, so a press that stays within that distance leaves
	// the held item as it was.
	private boolean resizingItem = false;
	boolean needsRedraw = false;
	boolean needsSave = false;
	private int lastDrawIndex = 0;
	boolean drawFinished = false;
	private int backgroundColor = -1;
	boolean isZooming = false;
	// Page index recorded by addPageInnerOperation for the page just added.
	int addedPageIndex = -1;
	boolean pageChanged = false;
	// While true, moves and ups are forwarded to progressListener as onTouchStart and onTouchEnd,
	// and pointer downs and ups are ignored.
	boolean dragging;
	int currentPage;

	Context context;
	RenderCallback progressListener;
	// Owns every page of the note. It is null after destroyValues.
	BookController pageStore;
	// Data of the current page, fetched again from pageStore after every page change, load or
	// added page.
	DataManager noteContents;
	int paperStyle;
	int backgroundStyle;
	int[] pageColors;

	// Set to 1, 0, 0 each time book data is loaded.
	float[] pageTranslate = new float[3];
	Object lock = new Object();
	// Ids of the two pointers captured when a second finger lands. Pinches are applied only while
	// pointers 0 and 1 still carry these ids; a lifted one is set to -1.
	private int pointerId0 = -1;
	private int pointerId1 = -1;
	// While non-zero, onResume uses mode 61 and saveTempFile returns at once.
	// addPageInnerOperation sets it back to 0.
	int pendingOperation = 0;	
	Thread fullScreenThread = null;
	private Thread deleteThread, loadThread;

	boolean touchEnabled = false;
	Bitmap colorBitmap;
	FXRenderer renderer;
	private Paint paint;
	private Canvas drawCanvas;
	private Bitmap pageBitmap;
	private Path clipPath;
	// Last Stroke committed by applyStrokes.
	Stroke lastItem;
	int drawProgress;
	// Wall-clock time of the last tap release, used for the 300 ms double-tap test.
	private long lastTapTime;
	// Restored to its earlier value when input is paused, so ignored events do not change it.
	int lastAction;
	boolean refreshPending = false;
	// Copy of renderer.currentMatrix taken at the start of a pan or pinch. The release compares
	// against it to decide whether a redraw is needed.
	private float[] savedMatrix;
	// Holds the item rotation read when a rotate press began. Releases compare against it so that
	// an unchanged angle is not written back.
	private int lastSelectedId;
	// onHover returns false while this is null. No method of this class assigns it.
	private FloatingCursor hoverTool;
	@SuppressLint("HandlerLeak")
	Handler handler = new SurfaceMessageHandler(this);	
	
	public FXSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(tag, "FXSurfaceView() is call");		
		
		// Screen size and scale factors are fixed at construction, so later rotation or resizing
		// does not change them.
		screenWidth = FxUtils.getScreenWidth();
		screenHeight = FxUtils.getScreenHeight();
		
		screenScaleX = FxUtils.getScaleX();
		screenScaleY = FxUtils.getScaleY();

		this.context = context;
	}

	public void initialize(String noteName, int[] rgb, String iconPath, String tempPath) {
		Log.i(tag, "Init()+");		
		
		// Each of rgb[0] to rgb[2] is one 0-255 channel. The array must hold at least three
		// entries.
		backgroundColor = Color.rgb(rgb[0], rgb[1], rgb[2]);		
		// A one-pixel bitmap filled with the background colour.
		colorBitmap = Bitmap.createBitmap(new int[] { backgroundColor }, 1, 1, Bitmap.Config.ARGB_8888);		
		
		// Everything page-related hangs off pageStore, so it must exist before touch is enabled or
		// any page call is made.
		pageStore = new BookController(context, noteName, iconPath, tempPath);
		objectEditor = new TextEditor(context, this);
		// The editor reports added or changed text back through onPageLoaded.
		objectEditor.setListener(this);
		selectionBox = new BitmapBox(context);
		this.setOnTouchListener(this);
	};

	public void setPageColors(int[] pageColors) {
		this.pageColors = pageColors;
	}

	public void setPaperStyle(int style) {
		this.paperStyle = style;
	}

	public void setBackgroundStyle(int style) {
		this.backgroundStyle = style;
	}

	// Does nothing before initialize has created pageStore.
	public void setPageLocked(boolean isLocked) {
		if (pageStore != null) {
			pageStore.setDownloadNote(isLocked);
		}
	}

	public void createRenderer() {
		Log.i(tag, "CreateRenderer() is call");
		// GLSurfaceView needs the client version before setRenderer, so this order must stay.
		setEGLContextClientVersion(2);

		renderer = new FXRenderer(this);
		this.setRenderer(renderer);
		// Frames are drawn only on requestRender, so every change of mode or data in this class is
		// followed by a request to redraw.
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		this.setPreserveEGLContextOnPause(true);
		renderer.mode = modeCreate;
	}

	final void setLoadBookData() {
		Log.i(tag, "SetLoadBookData() is call");
		// noteContents must be refreshed here because touch handling reads page type and data from
		// it.
		noteContents = pageStore.getCurrentDataManager();
		this.pageTranslate[0] = 1; this.pageTranslate[1] = 0; this.pageTranslate[2] = 0;
		// The renderer acts on mode 56 on its next frame.
		renderer.mode = 56;
	}

	final void setLoadTempData() {
		Log.i(tag, "SetLoadTempData() is call");
		// The flags are set before setLoadBookData switches the mode, and the entry list is synced
		// with the files on disk afterwards.
		needsReload = true;
		pageStore.setDirty(true);
		this.setLoadBookData();
		pageStore.syncEntriesWithFiles();
	}	

	@Override
	public void onResume() {
		// renderer is dereferenced at once, so createRenderer must have run before the first
		// resume.
		Log.i(tag, "onResume() is call, mCurrentMode : " + renderer.mode);
		super.onResume();

		// A non-zero page index resumes in mode 101, and a pending operation in mode 61. Pan and
		// zoom modes keep their state but force a redraw and, with zoom on, a reset overlay. Modes
		// 59, 56, 60 (a loaded page not drawn yet) and 4 are kept; any other mode becomes 63.
		if (noteContents != null && noteContents.getPageIndex() > 0) {
			renderer.mode = 101;
		}
		else if (pendingOperation != 0) {
			renderer.mode = 61;
		}
		else {
			if (renderer.mode == 21 || renderer.mode == 22) {
				needsRedraw = true;
				if (zoomEnabled) {
					boundTop = boundLeft = boundRight = boundBottom = 0f;
					needsReset = true;
					// A new Matrix4f is the identity, so the overlay is reset to no transform.
					Matrix4f m = new Matrix4f();
					renderer.overlayMatrix = m.getArray().clone();
				}
			}
			else if (renderer.mode == modeCreate || renderer.mode == 56 || renderer.mode == 60 || renderer.mode == modeHoldSelect) {					
				// these modes are kept as they are
			}
			else {
				renderer.mode = 63;
			}
		}
	}

	@Override
	public void onPause() {
		Log.i(tag, "onPause() is call, mCurrentMode : " + renderer.mode);
		super.onPause();
		// The flip effect is finalized whenever the surface pauses.
		if (renderer.flipEffect != null) {
			renderer.flipEffect.finalizeEffect();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(tag, "surfaceCreated() is call");
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(tag, "surfaceChanged() is call, width : " + width + ", height : " + height);
		
		// Rebuilds the view matrix from the current pan and zoom: translate first, then scale by
		// zoom times the device factor. With scale 2 and screenScaleX 1 the x scale is 2. The z
		// scale is 0.
		Matrix4f viewMatrix = new Matrix4f();
		viewMatrix.loadIdentity();
		viewMatrix.translate(translateX, translateY, 0.0f);
		float scaleX = scale * screenScaleX;
		float scaleY = scale * screenScaleY;
		viewMatrix.scale(scaleX, scaleY, 0.0f);
		renderer.currentMatrix = viewMatrix.getArray().clone();
		
		// The editor gets the screen size read at construction, not the surface width and height
		// passed in.
		if (objectEditor != null) {
			objectEditor.setSurfaceSize(screenWidth, screenHeight);
		}
		// The matrix is stored before the base class hands the new size to the GL thread.
		super.surfaceChanged(holder, format, width, height);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(tag, "surfaceDestroyed() is call");
		super.surfaceDestroyed(holder);
	}

	public void destroyValues() {
		Log.i(tag, "DestoryValues() is call");
		// The loader thread is interrupted but not joined before its references are dropped.
		if (loadThread != null) {
			if (loadThread.isAlive()) {
				loadThread.interrupt();
			}
			loadThread = null;
		}		
		if (pageStore != null) {
			pageStore.destroy();
			pageStore = null;
		}
		if (noteContents != null) {
			noteContents = null;
		}
		if (colorBitmap != null) {
			if (!colorBitmap.isRecycled()) {
				colorBitmap.recycle();
			}
			colorBitmap = null;
		}
		if (handler != null) {
			// Passing null removes every pending message and callback, including delayed
			// long-press 14 and single-tap 12.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (pageBitmap != null) {
			if (!pageBitmap.isRecycled()) {
				pageBitmap.recycle();
			}
			pageBitmap = null;
		}
		if (drawCanvas != null) {
			drawCanvas = null;
		}
		if (clipPath != null) {
			clipPath.close();
			clipPath = null;
		}
		if (paint != null) {
			paint = null;
		}
		if (objectEditor != null) {
			objectEditor.release();
			objectEditor = null;
		}
		if (selectionBox != null) {
			selectionBox.releaseBuffers();
			selectionBox = null;
		}
		if (lastItem != null) {
			lastItem = null;
		}
		progressListener = null;
		// After this call pageStore, handler, objectEditor and selectionBox are null. Methods that
		// dereference them without checks must not be called again.
		this.setOnTouchListener(null);
	}
	
	//Flipping
	public void setFlipEdgeMargin(int margin) {
		// Needs the renderer and its flip effect to exist.
		renderer.flipEffect.setEdgeMargin(margin);
	}
	
	@Override
	public boolean onHover(View v, MotionEvent event) {
		//  전자펜 기능
		if(hoverTool == null) {
			return false;
		}
		// The cursor is sized and coloured from the current brush whenever it is shown. A hover
		// move shows it again if it is hidden and otherwise only moves it.
		switch(event.getAction()) {
		case MotionEvent.ACTION_HOVER_ENTER:
			Log.i(tag, "onHover(), MotionEvent.ACTION_HOVER_ENTER");
			hoverTool.setScale(renderer.currentBrush.getWidth());
			hoverTool.setColor(renderer.currentBrush.getColor());
			hoverTool.show(renderer.toolMode, event.getRawX(), event.getRawY());
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
			if(!hoverTool.isShowing()) {
				hoverTool.setScale(renderer.currentBrush.getWidth());
				hoverTool.setColor(renderer.currentBrush.getColor());
				hoverTool.show(renderer.toolMode, event.getRawX(), event.getRawY());
			}else {
				hoverTool.updatePosition(event.getRawX(), event.getRawY());
			}
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			Log.i(tag, "onHover(), MotionEvent.ACTION_HOVER_EXIT");
			if(hoverTool.isShowing())
				hoverTool.hide();
			break;
		}	
		// Hover events are consumed whenever a hover tool is set.
		return true;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Events are not consumed while touch is disabled, which is the initial state.
		if (!touchEnabled) {
			return false;
		}
		// With more than one page the flip effect sees the event first. Editing runs only when it
		// declines the event or when the note has a single page.
		if (pageStore.getPageCount() <= 1 || !renderer.flipEffect.onTouchEvent(event)) {
			// The tool type of the first pointer decides between the stylus and finger paths on
			// ACTION_DOWN.
			this.toolType = event.getToolType(0);
			int tempAction = lastAction;

			lastAction = event.getAction();

			float pressure = event.getPressure();

			// Paused input leaves lastAction as it was and is not consumed.
			if (this.touchPaused) {
				Log.e(tag, "onTouch() - mIsPauseTouch is true");
				lastAction = tempAction;
				return false;
			}
			// The switch uses the raw action with its pointer index bits. The POINTER_DOWN cases
			// match a new pointer at index 0 or 1, POINTER_1 and POINTER_2_UP match index 0 or 1,
			// index 2 hits the empty case, and higher indices reach default.
			switch (lastAction) {
			case MotionEvent.ACTION_POINTER_2_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// A second finger can no longer be a tap or a long press.
				tapPending = false;

				if (longTouchPending) {
					Log.d(tag, "ACTION_POINTER_DOWN, Remove longTouch message");
					longTouchPending = false;
					this.cancelLongTouch();
				}
				if (!dragging) {
					Log.i(tag, "onTouch() - MotionEvent.ACTION_POINTER_DOWN");

					// Exactly two pointers start tracking a pinch. A third pointer makes the event
					// unconsumed.
					if (event.getPointerCount() == 2) {
						pointerId0 = event.getPointerId(0);
						pointerId1 = event.getPointerId(1);
						Log.i(tag, "onTouch() - MotionEvent.ACTION_POINTER_DOWN: "
								+ pointerId0 + ", " + pointerId1);
					} else if (event.getPointerCount() > 2) {
						Log.i(tag, "onTouch() - MotionEvent.ACTION_POINTER_DOWN: return "
								+ event.getPointerCount());
						return false;
					}

					// During a hold, a second finger writes the held item back into the page data
					// and ends the hold with mode 53, the same as a cancel does.
					if (renderer.mode == modeHoldSelect) {
						SceneObject data = selectionBox.getCurrentData();

						int alpha = 0;
						if (movingItem) {
							// Object id 3 is handled as ImageData stored with addShapeData, and id
							// 4 as TextData stored with addTextData.
							if (data.getObjectId() == 3) {
								alpha = (int) ((ImageData) data).getRotation();
								// Only a changed angle is written. A rotate that starts and ends
								// at 90 stores nothing and still reports 90 through
								// onAlphaChanged.
								if (lastSelectedId != alpha) {
									noteContents.addShapeData((ImageData) data);
									selectionBox.setData(data);
									needsReload = true;
									pageStore.setDirty(true);
								}
							} else if (data.getObjectId() == 4) {
								alpha = (int) ((TextData) data).getRotation();
								if (lastSelectedId != alpha) {
									noteContents.addTextData((TextData) data);
									selectionBox.setData(data);
									needsReload = true;
									pageStore.setDirty(true);
								}
							} else {
								Log.e(tag, "Unknown type");
							}
							progressListener.onAlphaChanged(alpha);
							movingItem = false;
						} else if (resizingItem) {
							if (data.getObjectId() == 3) {
								noteContents.addShapeData((ImageData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else if (data.getObjectId() == 4) {
								noteContents.addTextData((TextData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else {
								Log.e(tag, "Unknown type");
							}
							selectionBox.setData(data);
						} else {
							if (data.getObjectId() == 3) {
								noteContents.addShapeData((ImageData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else if (data.getObjectId() == 4) {
								noteContents.addTextData((TextData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else {
								Log.e(tag, "Unknown type");
							}
							selectionBox.setData(data);
						}

						renderer.mode = modeHandleEdit;
						requestRender();

						if (movingItem) {
							progressListener.onAlphaChanged(0);
						}
						return false;
					} else if (renderer.mode == 1) {
						accumScale = 1f;
						accumX = accumY = 0f;

						if (zoomEnabled) {
							// With scale 2, screenScaleX 1 and translateX 0, boundLeft is 1 and
							// boundTop is -1.
							boundLeft = scale * screenScaleX - 1 - translateX;
							boundTop = -scale * screenScaleX + 1 - translateX;
							boundRight = -scale * screenScaleY + 1 - translateY;
							boundBottom = scale * screenScaleY - 1 - translateY;

							if (this.needsReset) {
								needsReset = false;
								this.inverseScale = 1 / scale;
								this.scaledLimit = zoomLimit / scale;
							}
						}
						// Pointer 0's position is added to the stroke before it is closed below.
						renderer.pageDrawer.pushPoint(event.getX(0), event.getY(0), pressure);

						// Both of the first two touch point pairs start at the midpoint of the two
						// fingers.
						Point pt = this.midpoint(event.getX(0), event.getY(0),
								event.getX(1), event.getY(1));

						touchPoints[0] = touchPoints[2] = pt.x;
						touchPoints[1] = touchPoints[3] = pt.y;

						// The listener receives the scale squared, so a zoom of 1.5 is reported as
						// 2.25.
						progressListener.onScaleChanged(scale * scale);

						renderer.updatePinchCenter(event.getX(1), event.getY(1));

						pinchDistance = this.distance(event.getX(0), event.getY(0),
								event.getX(1), event.getY(1));
						renderer.mode = 22;
						// Snapshot compared at release to decide whether the pinch changed the
						// view.
						savedMatrix = renderer.currentMatrix.clone();

						// Stroke 관련
						float[] savedTouchPoints = touchPoints.clone();
						float lastXTemp = renderer.pageDrawer.lastX;
						float lastYTemp = renderer.pageDrawer.lastY;

						applyStrokes(renderer.pageDrawer.onTouchUp(event));
						for (int i = 0; i < 8; ++i) {
							touchPoints[i] = savedTouchPoints[i];
						}
						renderer.pageDrawer.lastX = lastXTemp;
						renderer.pageDrawer.lastY = lastYTemp;

						// The page render task is queued to the GL thread rather than run on the
						// UI thread.
						needsSave = true;
						this.queueEvent(new PageRenderTask(this));
					} else if (renderer.mode == 21
							|| renderer.mode == 22) {
						if (zoomEnabled && needsReset) {
							needsReset = false;
							this.inverseScale = 1 / scale;
							this.scaledLimit = zoomLimit / scale;
						}
						if (renderer.mode != 22) {
							renderer.mode = 22;
							renderer.pageDrawer.pushPoint(event.getX(0),
									event.getY(0), pressure);
							Point pt = this.midpoint(event.getX(0),
									event.getY(0), event.getX(1), event.getY(1));
							touchPoints[0] = touchPoints[2] = pt.x;
							touchPoints[1] = touchPoints[3] = pt.y;

							progressListener.onScaleChanged(scale * scale);

							renderer.updatePinchCenter(event.getX(1),
									event.getY(1));

							savedMatrix = renderer.currentMatrix.clone();
							pinchDistance = this.distance(event.getX(0),
									event.getY(0), event.getX(1),
									event.getY(1));
						}
					} else {
						Log.e(tag, "Wrong mode = " + renderer.mode);
						return false;
					}
					break;
				}
				// Pointer downs are not consumed while dragging.
				return false;
			}

			// When a tracked pinch finger lifts, the pinch falls back to a one-finger pan with the
			// remaining finger. This assumes the other pointer sits at index 1 or 0.
			case MotionEvent.ACTION_POINTER_1_UP:
			case MotionEvent.ACTION_POINTER_2_UP: {
				Log.i(tag, "onTouch() - MotionEvent.ACTION_POINTER_1|2_UP " + event.getPointerCount() + ", " + event.getActionIndex());
				if (!dragging) {
					if (event.getPointerId(event.getActionIndex()) == pointerId0
							|| event.getPointerId(event.getActionIndex()) == pointerId1) {
						int pointerIndex = 0;
						if (event.getPointerId(event.getActionIndex()) == pointerId0) {
							pointerId0 = -1;
							pointerIndex = 1;
						} else {
							pointerId1 = -1;
							pointerIndex = 0;
						}

						// All four pairs are set to the remaining finger, so the pan continues
						// from its position.
						touchPoints[0] = touchPoints[2] = touchPoints[4] = touchPoints[6] = event.getX(pointerIndex);
						touchPoints[1] = touchPoints[3] = touchPoints[5] = touchPoints[7] = event.getY(pointerIndex);

						renderer.mode = 21;

						renderer.updateTransform();

						// Reports the scale squared, as the pinch start does.
						progressListener.onXChanged(scale * scale);
					}
					break;
				}
				return false;
			}

			case MotionEvent.ACTION_DOWN: {
				
				// Touches are ignored while the renderer is in mode 60 or while the data's page
				// index is above 0.
				if (renderer.mode == 60) {
					Log.e(tag, "[c] onTouch() - MotionEvent.ACTION_DOWN: " +
							"MODE_CHANGE_FULL_THUMBNAIL_FRAMEBUFFER return");
					return false;
				}

				if (noteContents.getPageIndex() > 0) {
					return false;
				}

				downX = event.getX();
				downY = event.getY();

				// Modes above modeTransform are transient gesture states. Each new touch starts
				// again from the tool mode last chosen with setMode, which is kept in toolMode.
				if (renderer.mode > modeTransform) {
					renderer.mode = renderer.toolMode;
				} 
				// The stylus path ignores pages of type 0. A long-press message 14, carrying the
				// tool type in arg1 and the event in obj, is queued after holdMs only in modes 1
				// and 21.
				if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
					Log.i(tag, "onTouch() - MotionEvent.ACTION_DOWN, toolType is MotionEvent.TOOL_TYPE_STYLUS");
					if (noteContents.getPageType() == 0) {
						return false;
					}
					longTouchPending = true;
					// Any earlier queued long press is removed first, so at most one is pending.
					this.cancelLongTouch();
					if (renderer.mode == 1 || renderer.mode == 21) {
						Message message = handler.obtainMessage(14, toolType, 0, event);
						handler.sendMessageDelayed(message, holdMs);
						Log.d(tag, "ACTION_DOWN, sendMessageDelayed(MSG_LONG_CLICK)");
					} else {
						Log.d(tag, "ACTION_DOWN, longTouch flag false!");
						longTouchPending = false;
					}
					// When handleFingerOrPen returns false the down is not consumed, and later
					// events of the gesture are not delivered.
					if (!handleFingerOrPen(event)) {
						return false;
					}
				} else {
					Log.i(tag, "onTouch() - MotionEvent.ACTION_DOWN, toolType is MotionEvent.TOOL_TYPE_FINGER");

					// Unless finger drawing is on, a finger never draws. It ends a hold, is ignored
					// in mode 53, and otherwise pans or zooms.
					if (!LogFlags.fingerDrawing) {
						if (renderer.mode == modeHoldSelect) {
							renderer.mode = modeHandleEdit;
							this.requestRender();
							return false;
						} else if (renderer.mode == modeHandleEdit) {
							return false;
						}
					}
					// A finger down may become a tap. It schedules a long press only on pages of a
					// non-zero type and only in modes 1 or 21.
					tapPending = true;
					longTouchPending = true;
					if (noteContents.getPageType() != 0) {
						this.cancelLongTouch();
						if (renderer.mode == 1 || renderer.mode == 21) {
							Message message = handler.obtainMessage(14,
									toolType, 0, event);
							handler.sendMessageDelayed(message, holdMs);
							Log.d(tag, "ACTION_DOWN, sendMessageDelayed(MSG_LONG_CLICK)");
						} else {
							Log.d(tag, "ACTION_DOWN, longTouch flag false!");
							longTouchPending = false;
						}
					}
					// Gesture state is reset before a possible pan so earlier zoom accumulations
					// do not carry over.
					accumScale = 1f;
					accumX = accumY = 0f;
					touchScale = 1f;
					if (zoomEnabled) {
						boundLeft = scale * screenScaleX - 1 - translateX;
						boundTop = -scale * screenScaleX + 1 - translateX;
						boundRight = -scale * screenScaleY + 1 - translateY;
						boundBottom = scale * screenScaleY - 1 - translateY;
					}

					// With finger drawing on, a finger acts like the pen on non-zero page types
					// and pans on type 0. Without it, a finger always starts a pan in mode 21.
					if (LogFlags.fingerDrawing) {
						if (noteContents.getPageType() != 0) {
							if (!handleFingerOrPen(event)) {
								return false;
							}
						} else {
							renderer.mode = 21;
							savedMatrix = renderer.currentMatrix.clone();
						}
					} else {
						renderer.mode = 21;
						savedMatrix = renderer.currentMatrix.clone();
					}
				}
				// Reached by every down that passes the checks above.
				if (progressListener != null) {
					progressListener.onFlagsChanged(0, false, true, false);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// The slop is 15 dp in pixels. The tap is lost past the slop or after 500 ms since
				// down. The long press is cancelled only by distance, because its own delay covers
				// the time.
				int maxMove = (int) FxUtils.dpToPx(context, 15);
				if (tapPending && (((event.getEventTime() - event.getDownTime()) > 500L)
						|| (Math.abs(downX - event.getX()) > maxMove) 
						|| (Math.abs(downY - event.getY()) > maxMove))) {
					tapPending = false;
				}

				if (longTouchPending && ((Math.abs(downX - event.getX()) > maxMove) 
						|| (Math.abs(downY - event.getY()) > maxMove))) {
					Log.d(tag, "ACTION_MOVE, Remove longTouch message");
					longTouchPending = false;
					this.cancelLongTouch();
				}

				// While dragging, each move is forwarded and consumed, and no editing happens.
				if (dragging) {
					if (progressListener != null) {
						progressListener.onTouchStart(event);
					}
					return true;
				}

				if (renderer.mode == modeHoldSelect) {
					// Screen coordinates are mapped to page coordinates with the current zoom and
					// pan before the selection box sees them.
					float pageX = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[0];
					float pageY = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[1];
					if (movingItem) {
						int result = selectionBox.updateAngle(pageX, pageY);
						progressListener.onYChanged(result);
					} else {
						if (!resizingItem) {
							int stylus = (int) FxUtils.dpToPx(context, 5);
							if (!(Math.abs(downX - event.getX()) > stylus) 
									&& !(Math.abs(downY - event.getY()) > stylus)) {
								return true;
							}
							resizingItem = true;
						}
						selectionBox.onTouchMove(pageX, pageY);
					}		
					this.requestRender();						
					break;
				} else if (renderer.mode == 1) {
					// Only non-empty results are appended and drawn. The first real segment also
					// cancels a pending long press.
					ArrayList<VertexBuffer> strokes = renderer.pageDrawer.onTouchMove(event);

					if (strokes.size() > 0) {
						if (longTouchPending) {
							Log.d(tag, "ACTION_MOVE, Remove colorPicker message - " + 
									"buffer size > 0");
							longTouchPending = false;
							this.cancelLongTouch();
						}
						noteContents.appendVertices(strokes);
						this.requestRender();
					}
					break;
				} else if (renderer.mode == 22 || renderer.mode == 21 
						|| renderer.mode == modeHandleEdit) {
					if (renderer.mode == modeHandleEdit) {
						return false;
					}

					if ((event.getPointerCount() > 1) 
							&& (pointerId0 == event.getPointerId(0)) 
							&& (pointerId1 == event.getPointerId(1))) {
						renderer.handlePinch(event);
					}

					// A single-pointer move is not consumed and requests no render. With more
					// pointers the view is redrawn and the tap test is repeated.
					if (event.getPointerCount() != 1) {
						this.requestRender();

						if (tapPending) {
							int maxMove2 = (int) FxUtils.dpToPx(context, 15);
							if (((event.getEventTime() - event.getDownTime()) > 500L)
									|| (Math.abs(downX - event.getX()) > maxMove2)
									|| (Math.abs(downY - event.getY()) > maxMove2)) {
								tapPending = false;
							}
						}
						break;
					}
					return false;
				} else {
					// Any other mode is reset to pan mode 21 and the move is not consumed.
					Log.i(tag, "Thumbnail Test() not corrent touch -> return 1");
					renderer.mode = 21;
					return false;
				}
			}

			case MotionEvent.ACTION_UP: {
				Log.i(tag, "onTouch() - MotionEvent.ACTION_UP");
				if (progressListener != null) {
					progressListener.onStateChanged(true, true, false);
				}
				// Release first cancels the long press, then ends a drag before anything else is
				// handled.
				if (longTouchPending) {
					Log.d(tag, "ACTION_UP, Remove longTouch message");
					longTouchPending = false;
					this.cancelLongTouch();
				}
				if (dragging) {
					dragging = false;
					if (progressListener != null) {
						progressListener.onTouchEnd(event);
					}
					return false;
				}

				// Taps use the wall clock, not event time. Taps released at 1000 ms and 1250 ms
				// differ by 250, under 300, so the second sends message 13.
				if (tapPending) {
					long currentTime = System.currentTimeMillis();

					// A second tap within doubleTapMs (300 ms) of the previous one removes the
					// queued single-tap message 12 and sends 13 instead. A first tap queues 12
					// with the same delay, so a following tap can still cancel it.
					if ((currentTime - lastTapTime) < doubleTapMs) { // 300
						Log.i(tag, "Two Touch, One Touch remove.");
						handler.removeMessages(12);
						handler.sendEmptyMessage(13);

						if (renderer.mode == modeHoldSelect) {
							renderer.mode = modeHandleEdit;
							this.requestRender();
						}
					} else {
						Log.i(tag, "Just One Touch");
						handler.sendEmptyMessageDelayed(12, doubleTapMs);
					}
					lastTapTime = System.currentTimeMillis();
					tapPending = false;
					return false;
				}

				// Releasing a hold keeps mode 4. A rotate writes only a changed angle. A resize
				// applies the release point and writes the item. A plain press writes only if the
				// finger travelled more than 5 dp.
				if (renderer.mode == modeHoldSelect) {
					float pageX = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[0];
					float pageY = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[1];

					SceneObject data = selectionBox.getCurrentData();
					int alpha = 0;

					if (movingItem) {
						if (data.getObjectId() == 3) {
							alpha = (int) ((ImageData) data).getRotation();
							if (lastSelectedId != alpha) {
								noteContents.addShapeData((ImageData) data);
								selectionBox.setData(data);
								needsReload = true;
								pageStore.setDirty(true);
							}
						} else if (data.getObjectId() == 4) {
							alpha = (int) ((TextData) data).getRotation();
							if (lastSelectedId != alpha) {
								noteContents.addTextData((TextData) data);
								selectionBox.setData(data);
								needsReload = true;
								pageStore.setDirty(true);
							}
						} else {
							Log.e(tag, "Unknown type");
						}

						progressListener.onAlphaChanged(alpha);
						movingItem = false;
					} else if (resizingItem) {
						selectionBox.onTouchMove(pageX, pageY);

						if (data.getObjectId() == 3) {
							noteContents.addShapeData((ImageData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else if (data.getObjectId() == 4) {
							noteContents.addTextData((TextData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else {
							Log.e(tag, "Unknown type");
						}

						selectionBox.setData(data);
					} else {
						int tempStylus = (int) FxUtils.dpToPx(context, 5);
						if (Math.abs(downX - event.getX()) > tempStylus
								|| Math.abs(downY - event.getY()) > tempStylus) {
							selectionBox.onTouchMove(pageX, pageY);

							if (data.getObjectId() == 3) {
								noteContents.addShapeData((ImageData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else if (data.getObjectId() == 4) {
								noteContents.addTextData((TextData) data);
								needsReload = true;
								pageStore.setDirty(true);
							} else {
								Log.e(tag, "Unknown type");
							}

							selectionBox.setData(data);
						}
					}
				} else if (renderer.mode == 1) {
					applyStrokes(renderer.pageDrawer.onTouchUp(event));
					needsSave = true;
				} else if (renderer.mode == 22 || renderer.mode == 21) {
					if (zoomEnabled) {
						boundLeft = boundRight = boundTop = boundBottom = 0f;
						needsReset = true;
					}
					touchScale = 1f;
					renderer.updateTransform();

					if (!Arrays.equals(savedMatrix, this.renderer.currentMatrix)) {
						needsRedraw = true;
					} else {
						return false;
					}
				}
				requestRender();
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				Log.i(tag, "onTouch() - MotionEvent.ACTION_CANCEL");
				if (progressListener != null) {
					progressListener.onStateChanged(true, true, false);
				}
				// The tap test runs for non-stylus tools, though a cancel never turns into a tap
				// message.
				if (toolType != MotionEvent.TOOL_TYPE_STYLUS && tapPending) {
					int maxMove = (int) FxUtils.dpToPx(context, 15);
					if (((event.getEventTime() - event.getDownTime()) > 500L)
							|| (Math.abs(downX - event.getX()) > maxMove)
							|| (Math.abs(downY - event.getY()) > maxMove)) {
						tapPending = false;
					}
				}
				if (longTouchPending) {
					Log.d(tag, "ACTION_CANCEL, Remove longTouch message");
					longTouchPending = false;
					this.cancelLongTouch();
				}
				if (dragging) {
					dragging = false;
					if (progressListener != null) {
						progressListener.onTouchEnd(event);
					}
					return false;
				}

				// A cancelled hold writes the item back the same way as a second finger and ends
				// with mode 53.
				if (renderer.mode == modeHoldSelect) {
					SceneObject data = selectionBox.getCurrentData();
					int alpha = 0;

					if (movingItem) {
						if (data.getObjectId() == 3) {
							alpha = (int) ((ImageData) data).getRotation();
							if (lastSelectedId != alpha) {
								noteContents.addShapeData((ImageData) data);
								selectionBox.setData(data);
								needsReload = true;
								pageStore.setDirty(true);
							}
						} else if (data.getObjectId() == 4) {
							alpha = (int) ((TextData) data).getRotation();
							if (lastSelectedId != alpha) {
								noteContents.addTextData((TextData) data);
								selectionBox.setData(data);
								needsReload = true;
								pageStore.setDirty(true);
							}
						} else {
							Log.e(tag, "Unknown type");
						}

						progressListener.onAlphaChanged(alpha);
						movingItem = false;
					} else if (resizingItem) {
						if (data.getObjectId() == 3) {
							noteContents.addShapeData((ImageData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else if (data.getObjectId() == 4) {
							noteContents.addTextData((TextData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else {
							Log.e(tag, "Unknown type");
						}

						selectionBox.setData(data);
					} else {
						if (data.getObjectId() == 3) {
							noteContents.addShapeData((ImageData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else if (data.getObjectId() == 4) {
							noteContents.addTextData((TextData) data);
							needsReload = true;
							pageStore.setDirty(true);
						} else {
							Log.e(tag, "Unknown type");
						}

						selectionBox.setData(data);
					}
					renderer.mode = modeHandleEdit;
					requestRender();
					return false;
				}

				// Outside pan and pinch, a cancel only commits an unfinished stroke in drawing
				// mode.
				if (renderer.mode != 21 && renderer.mode != 22) {
					if (renderer.mode == 1) {
						applyStrokes(renderer.pageDrawer.onTouchUp(event));
						needsSave = true;
						requestRender();
					}
					return false;
				}

				if (zoomEnabled) {
					boundLeft = boundRight = boundTop = boundBottom = 0f;
					needsReset = true;
				}
				// A cancelled pinch reports its final scale squared.
				if (renderer.mode == 22) {
					progressListener.onXChanged(scale * scale);
				}
				if (!Arrays.equals(savedMatrix, this.renderer.currentMatrix)) {
					needsRedraw = true;
					requestRender();
				}
				return false;
			}

			// Third-pointer downs and ups are consumed without any change.
			case MotionEvent.ACTION_POINTER_3_DOWN:
			case MotionEvent.ACTION_POINTER_3_UP:
				break;
			
			default: {
				Log.i(tag, "onTouch() - ACTION = " + lastAction);
				break;
			}
			}
		}
		return true;
	}
	
	// Appends any remaining buffers, which may be null, then asks the data manager to build an
	// item from them with the page bitmap and brush colour. On success the book is marked dirty
	// and the newest entry is kept as lastItem; that entry is cast to Stroke. The renderer's
	// hasChanged flag follows the result.
	private void applyStrokes(ArrayList<VertexBuffer> strokes) {
		if (strokes != null) {
			noteContents.appendVertices(strokes);
		}
		if (noteContents.addData(pageBitmap, renderer.currentBrush.getRgba())) {
			pageStore.setDirty(true);
			int end = noteContents.getDataCount() - 1;
			lastItem = (Stroke) noteContents.getDataAt(end);
			renderer.pageDrawer.hasChanged = true;
		}
		else {
			renderer.pageDrawer.hasChanged = false;
		}
	}
	
	// Returns the current page type, or 2 when no page data is loaded.
	public int getItemCount() {
		if (noteContents == null) {
			return 2;
		}
		return noteContents.getPageType();
	}
	
	// Handles a touch down for the current mode: selects, moves or deletes objects,
	// starts a stroke, or opens the text editor on a new or existing text object.
	private boolean handleFingerOrPen(MotionEvent event) {
		// Modes 3 and 4 share the page-coordinate hit test.
		if (renderer.mode == 3 || renderer.mode == modeHoldSelect) {
			float pageX = this.screenToPage(event.getX(), event.getY(), scale,
					translateX, translateY)[0];
			float pageY = this.screenToPage(event.getX(), event.getY(), scale,
					translateX, translateY)[1];
			if (renderer.mode == modeHoldSelect) {
				// In a hold, the selection box decides whether the press hit it. Touch mode 5
				// deletes: an invisible copy is added to the page data instead of removing the
				// original here, the box is cleared and the mode becomes 52.
				if (selectionBox.onTouchDown(pageX, pageY, scale)) {
					SceneObject selected = selectionBox.getCurrentData();
					int touchMode = selectionBox.getTouchMode();
					if (touchMode == 5) {
						if (selected.getObjectId() == 3) {
							ImageData deleted = new ImageData(3, (ImageData) selected);
							deleted.setVisible(false);
							noteContents.addShapeData(deleted);
						} else if (selected.getObjectId() == 4) {
							TextData deleted = new TextData(context, 3, (TextData) selected);
							deleted.setVisible(false);
							noteContents.addTextData(deleted);
						}
						needsReload = true;
						pageStore.setDirty(true);
						selectionBox.destroyCurrentData();
						selectedItemId = -1;

						this.renderer.mode = 52;
						this.requestRender();
						return false;
					} else {
						// Touch mode 3 starts a rotate. The rotation at press is kept in
						// lastSelectedId and reported through onColorChanged.
						if (touchMode == 3) {
							movingItem = true;
							int alpha = 0;
							if (selected.getObjectId() == 3) {
								alpha = (int) ((ImageData) selected).getRotation();
							} else if (selected.getObjectId() == 4) {
								alpha = (int) ((TextData) selected).getRotation();
							}
							lastSelectedId = alpha;
							progressListener.onColorChanged(alpha);
						}
						// Every hit that is not a delete starts with resizing off. A move past 5
						// dp turns it on.
						resizingItem = false;
					}
					// Returning true lets ACTION_DOWN consume the press so the hold receives the
					// moves.
					return true;
				}
			}
			
			// The list is searched from its end, so among overlapping visible items the one latest
			// in the list is chosen. A hit selects it in mode 3 and returns false.
			ArrayList<SceneObject> items = noteContents.getDisplayList();

			int k = items.size() - 1;
			for (; k >= 0; k--) {
				SceneObject data = items.get(k);
				if (data.isVisible()) {
					if (data.getObjectId() == 3) {
						if (((ImageData) data).containsPoint(pageX, pageY)) {
							selectionBox.setData(data);

							selectedItemId = data.getTimestamp();
							renderer.mode = 3;
							this.requestRender();
							return false;
						}
					} else if (data.getObjectId() == 4) {
						if (((TextData) data).hitTest(pageX, pageY)) {
							selectionBox.setData(data);

							selectedItemId = data.getTimestamp();
							renderer.mode = 3;
							this.requestRender();
							return false;
						}
					}
				}
			}
			// Nothing was hit. In mode 3 a finger starts a pan exactly like the finger path and
			// returns true, while a stylus returns false. In mode 4 a miss ends the hold with mode
			// 53.
			if (k == -1) {
				if (renderer.mode == 3) {
					selectedItemId = -1;
					
					if (toolType != MotionEvent.TOOL_TYPE_STYLUS) {
						tapPending = true;
						accumScale = 1f;
						accumX = accumY = 0f;
						touchScale = 1f;
						if (zoomEnabled) {
							boundLeft = scale * screenScaleX - 1 - translateX;
							boundTop = -scale * screenScaleX + 1 - translateX;
							boundRight = -scale * screenScaleY + 1 - translateY;
							boundBottom = scale * screenScaleY - 1 - translateY;
						}
						renderer.mode = 21;
						savedMatrix = renderer.currentMatrix.clone();

						return true;
					} 
				} else {
					renderer.mode = modeHandleEdit;
					this.requestRender();
				}
				return false;
			}
			return true;
		} else if (renderer.mode == 1) {
			renderer.beginTouch(event);
			return true;
		} else if (renderer.mode == 2) {
			float pageX = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[0];
			float pageY = this.screenToPage(event.getX(), event.getY(), scale, translateX, translateY)[1];
			ArrayList<SceneObject> items = noteContents.getDisplayList();

			int k = items.size() - 1;
			for (; k >= 0; k--) {
				SceneObject data = items.get(k);
				if (data.isVisible() && data.getObjectId() == 4) {
					TextData textData = (TextData) data;
					if (textData.hitTest(pageX, pageY)) {
						selectedItemId = data.getTimestamp();
						if (objectEditor != null) {
							float[] screenPos = FxUtils.toScreenCoords(textData.getX(), textData.getY());
							float[] screenSize = FxUtils.toScreenSize(textData.getWidth(), textData.getHeight());
							objectEditor.setPositionToModify(screenPos[0], screenPos[1], 
									screenSize[0], screenSize[1], textData.getRotation(), 
									scale, translateX, translateY);
							objectEditor.setPreviousTextData(textData);	
							objectEditor.setFontStyle(textData.getFontPath(),
									textData.getTextSize(), textData.getColor(), textData.isBold(), 
									textData.isItalic(), textData.isUnderline());
							objectEditor.setRotation(textData.getRotation());

							objectEditor.open(2);
						}
						this.requestRender();
						return false;
					}
				}
			}
			if (k == -1) {
				if (requestItemSlot(4)) {
					this.startEdit((int) event.getX(), (int) event.getY());
				}
			}
		} else {
			Log.e(tag, "wrong mode = " + renderer.mode);
		}
		return false;
	}
	
	// Opens the editor in add mode 1 at the given view position, using the font settings stored in
	// renderer.drawHelper and no rotation.
	private void startEdit(int x, int y) {
		if (objectEditor != null) {
			objectEditor.setPositionToAdd(x, y, scale, translateX, translateY);

			objectEditor.setFontStyle(renderer.drawHelper.getName(),
										renderer.drawHelper.getSize(), 
										renderer.drawHelper.getColor(), 
										renderer.drawHelper.isBold(), 
										renderer.drawHelper.isItalic(), 
										renderer.drawHelper.isUnderline());
			objectEditor.setRotation(0f);

			objectEditor.open(1);
		}
	}

	public void animateBackToFullScreen(int duration) {
		Log.d(tag, "BackToFullScreenWithAnimation, ms : " + duration);
		// Runs only when the zoom is not exactly 1. Input stays paused from here, and this method
		// does not resume it.
		if (Float.compare(this.scale, 1f) != 0) {
			touchPaused = true;

			// Integer division: a duration of 500 gives 29.
			long xMove = duration / 17;
			renderer.centerX = 0; renderer.centerY = 0;
			// The page centre is the pan divided by zoom. With translateX 0.5 and scale 2 it is
			// -0.25.
			renderer.pageCenterX = -this.translateX / this.scale;
			renderer.pageCenterY = this.translateY / this.scale;
			// A running animation is interrupted and replaced, so only one thread drives it.
			if (fullScreenThread != null) {
				fullScreenThread.interrupt();
				fullScreenThread = null;
			}
			fullScreenThread = new Thread(new BackToFullScreenAnimation(this, xMove));
			fullScreenThread.start();
		}
	}

	// Puts the view back to full screen: identity matrix, zoom 1, no pan or centre offsets. The
	// zoom overlay and accumulations are reset only when zoom is enabled.
	final void resetView() {
		renderer.currentMatrix = renderer.identityMatrix.clone();
		this.scale = 1;
		translateX = translateY = 0f;
		renderer.centerX = renderer.centerY = renderer.pageCenterX =
		renderer.pageCenterY = 0;
		if (zoomEnabled) {
			renderer.overlayMatrix = renderer.identityMatrix.clone();
			accumScale = 1f;
			accumX = accumY = 0f;
			renderer.touchNormY = renderer.touchNormX = renderer.pageTouchY =
			renderer.pageTouchX = 0;
		}
	}

	// A single-page note has nowhere to flip to, so false is returned and no effect starts.
	public boolean prevPageWithAnimation() {
		if (pageStore.getPageCount() > 1) {
			renderer.startFlipEffect(true, false); // Prev
			return true;
		} else {
			return false;
		}
	}

	public boolean nextPageWithAnimation() {
		if (pageStore.getPageCount() > 1) {
			renderer.startFlipEffect(true, true); // Next
			return true;
		} else {
			return false;
		}
	}

	public boolean addPageWithAnimation() {
		Log.i(tag, "AddPageWithAnimation() is call");
		// A note holds at most 10 pages. At 10 the call returns false without starting progress.
		if (pageStore.getPageCount() >= 10) {
			Log.e(tag, "AddPageWithAnimation(), PageCount is over max count, " + pageStore.getPageCount());
			return false; // can't add page.
		}
		if (progressListener != null) {
			Log.i(tag, "OnStartProgress() is call! - AddPageWithAnimation()");
			progressListener.onFlagsChanged(100, true, true, true);
		}

		this.renderer.addPageWithAnimation();

		return true;
	}

	// Clears the pending operation and adopts the new page: its index, both dirty flags and its
	// data manager. It then switches the renderer to mode 57.
	final void addPageInnerOperation() {
		Log.i(tag, "AddPageInnerOperation() is call");
		this.pendingOperation = 0;
		addedPageIndex = pageStore.getPageIndex();
		
		pageStore.setDirty(true);
		pageStore.setPageUnsaved(false);
		noteContents = pageStore.getCurrentDataManager();

		this.currentPage = pageStore.getPageIndex();
		renderer.mode = modeSetPage;
		this.requestRender();
	}

	public boolean deletePage() {
		Log.i(tag, "DeletePage() is call");
		// The last remaining page is not deleted. The dirty flag is cleared and false is returned.
		if (pageStore.getPageCount() <= 1) {
			pageStore.setDirty(false);
			return false;	
		}
		Log.i(tag, "OnStartProgress() is call! - DeletePage()");
		if (progressListener != null) {
			progressListener.onFlagsChanged(100, true, true, true);
		}
		// A previous delete still running is joined on the calling thread before the next one
		// starts, so deletes do not overlap.
		if (deleteThread != null) {
			if (deleteThread.isAlive()) {
				try {
					deleteThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		deleteThread = new Thread(new DeletePageTask(this));
		deleteThread.start();
		return true;
	}
	
	public int getMode() {
		// Returns the tool mode chosen by setMode, not the transient renderer mode.
		return this.renderer.toolMode;
	}
	
	public void setMode(int mode) {
		Log.i(tag, "SetMode() is call, mode : " + renderer.mode + " - > " + mode);
		// Switching to mode 3 while an item is held is ignored, so the hold is kept. toolMode
		// stores the chosen mode so ACTION_DOWN can fall back to it.
		if (mode != 3 || renderer.mode != modeHoldSelect) {
			renderer.toolMode = mode;
			renderer.mode = mode;
		}
	}

	public void setZoomEnabled(boolean isEnabled) {
		this.zoomEnabled = isEnabled;
	}

	// Brush setters only forward to the renderer, which applies them to later strokes.
	public void setBrushType(int type) {
		Log.i(tag, "SetBrushType() is call");
		renderer.setBrushType(type);
	}

	public void setColor(int color) {
		Log.i(tag, "SetColor() is call");
		renderer.setBrushColor(color);
	}

	public void setThickness(int size) {
		Log.i(tag, "SetThickness() is call");
		renderer.setBrushThickness(size);
	}

	// Text setters update renderer.drawHelper, which startEdit reads for new text, and the editor
	// for text being edited.
	public void setTextFontName(String fontStr) {
		this.renderer.drawHelper.setName(fontStr);
		if (objectEditor != null) {
			objectEditor.setFontName(fontStr);
		}
	}

	public void setTextSize(int size) {
		this.renderer.drawHelper.setSize(size);
		if (objectEditor != null) {
			objectEditor.setFontSize(size);
		}
	}

	public void setTextColor(int color) {
		renderer.drawHelper.setColor(color);
		if (objectEditor != null) {
			objectEditor.setFontColor(color);
		}
	}
	
	public void setTextBold(boolean isBold) {
		renderer.drawHelper.setBold(isBold);
		if (objectEditor != null) {
			objectEditor.setFontBold(isBold);
		}
	}

	public void setTextItalic(boolean isItalic) {
		this.renderer.drawHelper.setItalic(isItalic);
		if (objectEditor != null) {
			objectEditor.setFontItalic(isItalic);
		}
	}

	public void setTextUnderline(boolean isUnderline) {
		this.renderer.drawHelper.setUnderline(isUnderline);
		if (objectEditor != null) {
			objectEditor.setFontUnderline(isUnderline);
		}
	}

	public void undo() {
		Log.i(tag, "UnDo() is call");
		// isBusy first ends an active hold or text edit and reports it. So during an edit, the
		// first undo or redo only closes the edit.
		if (!this.isBusy() && !undoPending) {
			undoPending = true;
			renderer.undo();
			this.requestRender();
		}
	}

	public void redo() {
		Log.i(tag, "ReDo() is call");
		if (!this.isBusy() && !undoPending) {
			undoPending = true;
			renderer.redo();
			this.requestRender();
		}
	}

	final void sendPageChangedMessage() {
		Log.i(tag, "SendMessageChangedPageValue() is call");
		// Message 4 carries the current page in arg1 and the page count in arg2.
		if (handler != null) {
			Message message = handler.obtainMessage(4, 
							currentPage, pageStore.getPageCount(), null);
			handler.sendMessage(message);
		}
	}

	public boolean requestItemSlot(int type) {
		// When the limit is reached or no page data is loaded, message msgItemLimitWarning is posted with
		// the item type in arg1, and false is returned.
		if (noteContents != null && noteContents.isUnderLimit(type)) {
			return true;
		} else {
			if (handler != null) {
				Message message = handler.obtainMessage(msgItemLimitWarning, type, 0);
				message.sendToTarget();
			}
		}			
		return false;
	}
	
	// Returns the horizontal span the page covers on screen. With screenWidth 1000, screenScaleX
	// 0.8 and scale 1 the page is 800 wide and centred, giving 100 and 900. A page at least as
	// wide as the screen gives 0 and screenWidth.
	public float[] getPageOffset() {
		float firstX = 0f, lastX = (float) screenWidth;		
		float scaledWidth = screenWidth * screenScaleX * scale;
		if (scaledWidth < screenWidth) {
			firstX = 0.5f * (screenWidth - scaledWidth);
			lastX = screenWidth - firstX;
		}
		return new float[] { firstX, lastX };
	}
	
	public void requestScreenPixelData(Handler handler, int who) {
		Log.d(tag, "RequestScreenPixelData()+");
		// Pixel capture is queued to the GL thread, where the frame can be read.
		queueEvent(new ThumbnailCaptureTask(this, handler, who));
	}
	
	private void cancelLongTouch() {
		if (handler != null) {
			if (handler.hasMessages(14)) {
				handler.removeMessages(14);
			}
		}		
	}
	
	// Delegates to the page drawer with the given radius and sample.
	public float getSamplePressure(int radius, int sample) {
		return renderer.pageDrawer.getBrushThicknessDp(radius, sample);
	}
	
	// Writes the bitmap as a PNG into imageDir and returns the file name without the directory, or
	// null on failure. The name is the MMddHHmmss timestamp, the book name and "_P" with the
	// 1-based page number padded to two digits, so page index 2 gives "_P03".
	String saveToImageFile(Bitmap bitmap, String bookName, String imageDir) {
		Log.i(tag, "SaveToImageFile() is call");
		String img = null;

		if (!StorageManager.directoryExists(imageDir)) {
			File file = new File(imageDir);
			file.mkdirs();
		}

		File folder = null;

		Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat sdfNow = new SimpleDateFormat("MMddHHmmss");
		String filename = sdfNow.format(now);
		img = filename + "_" + bookName + "_P";

		int num = pageStore.getPageIndex() + 1;
		if (num < 10) {
			img += "0";
		}
		img += num;
		filename = img + ".png";
		img = imageDir + File.separator + filename;

		folder = new File(img);

		// An existing file of the same name is deleted before writing.
		if (StorageManager.fileExists(img)) {
			folder.delete();
		}

		try {
			//SaveBitmap
			PngEncoder.saveBitmap(img, bitmap);
			// A media-scan broadcast tells the system gallery about the new file.
			context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + img)));
		} catch (Exception e) {
			// A partly written file is removed before null is returned.
			if (StorageManager.fileExists(img)) {
				folder.delete();
			}
			e.printStackTrace();
			return null;
		}

		return filename;
	}
	 
	public boolean canUndo() {
		if (noteContents != null) {
			return noteContents.canUndo();
		}
		return false;
	}
	
	public boolean canRedo() {
		if (noteContents != null) {
			return noteContents.canRedo();
		}
		return false;
	}
	
	public boolean checkAndAddImage(Uri uri) {
		boolean isAdded = false;
		long imgSize = StorageManager.getFileLength(uri.getPath());
		long memSize = StorageManager.getDataAvailableSpace();
		Log.e(tag, "CheckAndAddImage, file size : " + imgSize + ", available memory size : " + memSize);
		
		// Proceeds only if the file is smaller than the free data space. It copies the file into
		// the internal temp folder of the current page, adds the copy and deletes the source file.
		// The result is true once the copy exists.
		if (imgSize < memSize) {
			File file = new File(uri.getPath());

			String path = pageStore.getInternalRoot() + "/temp" + File.separator 
					+ "Page_" + pageStore.getPageIndex();
			if (!StorageManager.directoryExists(path)) {
				File folder = new File(path);
				folder.mkdirs();
			}
			
			path += File.separator + file.getName();
			
			try {
				StorageManager.copyFile(uri.getPath(), path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (StorageManager.fileExists(path)) {
				this.addExternalImage(path);
				file.delete();
				isAdded = true;
			}else{
				Log.e(tag, "CheckAndAddImage, copy file is not found");
				isAdded = false;
			}
		} else {
			Log.e(tag, "There are not enough memory.");
		}
		return isAdded; 
	}
	
	public boolean addExternalImage(String filename) {
		Log.d(tag, "AddExternalImage()+");
		// Fails when the file is missing, when the image limit is reached (which posts the limit
		// message), or when the bitmap cannot be decoded.
		if (!StorageManager.fileExists(filename) || !this.requestItemSlot(3)) {
			return false;
		}
		ImageData newImage = new ImageData(1, filename, screenWidth, screenHeight);
		if (newImage.getBitmap() == null) {
			return false;
		}
		selectedItemId = newImage.getTimestamp();
		selectionBox.setData(newImage);
		
		noteContents.addShapeData(newImage);
		// The new image is stored and goes straight into hold mode 4 inside selectionBox.
		renderer.mode = modeHoldSelect;						
		needsReload = true;
		pageStore.setDirty(true);
		return true;
	}
	
	// The page bitmap is saved on the GL thread only for page index 0, and only when data changed
	// or no pixel buffer exists. Otherwise a pageIndex above 0 is reported saved at once, and
	// index 0 does nothing.
	public void queuePageLoad(int pageIndex) {
		if (noteContents.getPageIndex() == 0 
				&& (this.needsReload || pageStore.getPixelBuffer() == null)) {
			queueEvent(new SaveBitmapTask(this, pageIndex));	
		} else if (progressListener != null && pageIndex > 0) {
			progressListener.onPageSaved(pageIndex);
		}
	}
	
	public void queueImageExport(float scale, String path, int style) {  
		this.queueEvent(new SaveNoteTask(this, style, scale, path));		
	}
	
	// Both exits always run because |= does not short-circuit. The result is true if either one
	// closed something.
	public boolean isBusy() {
		boolean result = false;		
		result |= exitActiveItem();		
		result |= finishEditIfActive();		
		return result;
	}

	// Applies only in text mode with the editor showing, where it hides the soft keyboard.
	public boolean finishEditIfActive() {
		if (renderer.mode == 2 && objectEditor.isShowing()) {
			objectEditor.hideSoftInput();
			this.requestRender();
			return true;
		}
		return false;
	}

	// Ends a hold by switching to mode 53.
	public boolean exitActiveItem() {
		if (renderer.mode == modeHoldSelect) {
			renderer.mode = modeHandleEdit;
			this.requestRender();
			return true;
		}
		return false;
	}
	
	// Maps view pixels to page coordinates. The pan is in units where ±1 spans the screen, so it
	// is converted to a pixel offset and the touch is divided by zoom. With scale 1 and no pan the
	// point is unchanged. With scale 2 and no pan, x becomes 0.25 of the width plus x/2, so the
	// screen centre maps to the page centre.
	private float[] screenToPage(float screenX, float screenY, float scale, float translateX, float translateY) {
		float sx = -(translateX + 1f) / scale + 1f;
		float sy = -(translateY - 1f) / scale * -1f + 1f;
		float pageX = 0.5f * sx * screenWidth;
		float pageY = 0.5f * sy * screenHeight;
		float[] pt = { pageX, pageY };

		pt[0] += screenX / scale;
		pt[1] += screenY / scale;

		return pt;
	}
	
	private boolean saveTempFile() {
		Log.i(tag, "SaveTempfile() is call");
		try {
			// While an operation is pending, the save is skipped and reported as done.
			if (pendingOperation != 0) {
				return true;
			}

			// The bitmap save is queued to the GL thread and is not waited for before saveBook
			// runs.
			queuePageLoad(0); // save current bitmap
			if (pageStore.saveBook(null)) {
				pageStore.setDirty(false);

				// Note info is written only after the book saves successfully. Any exception leads
				// to false.
				NoteInfo.saveNoteInfo(pageStore.getInternalRoot(), pageStore.getNoteName(),
						pageStore.getPageCount(), pageStore.getCoverColor());
				return true;
			}					
		}
		catch (Exception e) {
			Log.e(tag, "SaveTempfile get Errors!! ");
			e.printStackTrace();
		}
		return false;
	}	
	
	// Removes any pending message 9. handler must not be null here.
	public void cancelDelayedMessage(int what) {
		if (handler.hasMessages(9)) {
			handler.removeMessages(9);
		}			
	}
	
	// Stores keyNum - 1 as the progress, so a keyNum of 5 gives 4. It switches to mode 54 and
	// keeps refreshPending set until a call reports the drawing finished.
	public void drawDataToIndex(int keyNum, boolean isFinish) {
		Log.i(tag, "DrawDataToIndex :: progress : " + keyNum + ", isFinish : " + isFinish);
		this.drawProgress = keyNum - 1;		
		this.drawFinished = isFinish;
		renderer.mode = modeRefresh;
		if (isFinish) {
			refreshPending = false;
		} else {
			refreshPending = true;
		}
		this.requestRender();
	}		
	
	// Counts every entry except strokes (id 2) on a layer above 0.
	public int countVisibleItems() {
		int count = 0;
		if (noteContents != null) {
			int size = noteContents.getDataCount();
			for (int k = 0; k < size; k++) {
				if (!(noteContents.getDataAt(k).getObjectId() == 2 
						&& ((Stroke) noteContents.getDataAt(k)).getLayer() > 0)) {
					count++;
				}
			}
		}
		return count;
	}
	
	// Counts the entry at the current data index unconditionally, plus each earlier entry that is
	// not a stroke on a layer above 0. Index 3 with one layered stroke in entries 0 to 2 gives 1 +
	// 2 = 3. A negative index gives 0.
	public int countNonEmptyItems() {
		if (noteContents.getDataIndex() < 0) {
			return 0;
		}
		int total = 1;		
		for (int k = 0; k < noteContents.getDataIndex(); k++) {
			if (!(noteContents.getDataAt(k).getObjectId() == 2
						&& ((Stroke) noteContents.getDataAt(k)).getLayer() > 0)) {
				total++;
			}
		}
		return total;
	}	
	
	// The selection box receives the mode as its angle step.
	public void setSelectionMode(int mode) {
		if (selectionBox != null) {
			selectionBox.setAngleStep(mode);
		}
		this.selectionMode = mode;
	}

	// Only text and image items are counted, not strokes.
	public int countAllItems() {
		if (noteContents == null) {
			return 0;
		} else {
			return noteContents.getTextCount() + noteContents.getImageCount();
		}
	}
	
	// Straight-line distance. The points (0,0) and (3,4) give 5.
	float distance(float x0, float y0, float x1, float y1) {
		float dx = x0 - x1, dy = y0 - y1;
		return FloatMath.sqrt(dx*dx + dy*dy);
	}
	
	// Coordinates are truncated to int: (1,1) and (2,2) give (1,1).
	final Point midpoint(float x1, float y1, float x2, float y2) {
		float x = (x1 + x2) / 2;
		float y = (y1 + y2) / 2;
		return new Point((int) x, (int) y);
	}
	
	public boolean isObjectEditing() {
		return this.objectEditor.isShowing();
	}

	public float getObjectScale() {
		return this.objectEditor.getY();
	}

	public void setObjectScale(float scale) {
		this.objectEditor.setY(scale);
	}

	public void saveBook(ToolListener listener) {
		pageStore.saveBook(listener);
	}
	
	// Saves only when the book is dirty. It returns false when nothing needed saving and when the
	// save failed.
	public boolean saveIfNeeded() {
		if (this.hasUnsavedPages()) {
			return this.saveTempFile();
		} else {
			return false;
		}
	}

	public boolean hasUnsavedPages() {
		return pageStore.isDirty();
	}
	
	public int getPageCount() {
		return pageStore.getPageCount();
	}
	
	public int getCurrentPageIndex() {
		return pageStore.getPageIndex();
	}
	
	public int getLayerCount() {
		return this.noteContents.getDataIndex();
	}
	
	// Returns the entry at the current data index of the page manager.
	public SceneObject getLastItem() {
		return noteContents.getDataAt(pageStore.getCurrentDataManager().getDataIndex());
	}

	public void deleteCacheDirectory() {
		Log.i(tag, "DeleteCacheDirectory");
		// A running loader is stopped and waited for before the cache is removed, so it does not
		// read deleted files.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			try {
				loadThread.join();
			} catch (InterruptedException e) {
				Log.e(tag, "DeleteCacheDirectory, " +
						"mLoadFileThread join - InterruptedException");
				e.printStackTrace();
			}
		}		
		pageStore.deleteCacheDirectory();
	}

	public void loadNoteFile(int pageIndex, boolean isTemp) {
		Log.d(tag, "LoadNoteFile()+, loadPageIndex : " + pageIndex 
				+ ", isTempNote : " + isTemp);
		this.currentPage = pageIndex;
		// A running loader is interrupted and joined first, so only one page load runs at a time.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			try {
				loadThread.join();
			} catch (InterruptedException e) {
				FxUtils.logError("LoadNoteFile, mLoadFileThread join - InterruptedException");
				e.printStackTrace();
			}
		}	
		if (progressListener != null) {
			progressListener.onFlagsChanged(100, false, true, true);
		}
		loadThread = new Thread(new PageFileTask(this, isTemp, pageIndex));
		// The bitmap pool for the page starts initialising before the loader thread begins.
		pageStore.startBitmapPoolInit(pageIndex);
		loadThread.start();
	}
	
	public void pauseTouch() {
		touchPaused = true;
	}

	public void resumeTouch() {
		touchPaused = false;
	}
	
	// Returns true if any display item is non-null and visible, scanning from the end of the list.
	public boolean hasSelectedItem() {
		int count = noteContents.getDisplayCount();
		if (count > 0) {
			for (int k = count - 1; k >= 0; k--) {
				SceneObject item = noteContents.getDisplayItem(k);
				if (item != null && item.isVisible()) {
					return true;
				}
			}
		}
		return false;
	}
	
	final void changePage(final int pageIndex, int pageType) {
		// A negative index is clamped to 0. The page type is stored through setPageIndex, which
		// other methods read back through getPageIndex.
		int newPage = (pageIndex < 0) ? 0 : pageIndex;
		if ((pageStore != null) && (renderer != null)) {
			pageStore.resetPage(newPage);
			noteContents = pageStore.getCurrentDataManager();
			noteContents.setPageIndex(pageType);

			currentPage = newPage;
			pageChanged = false;
		}

		// Page types 9 and 10 use renderer mode 101; every other type uses mode 100.
		if (pageType != 9 && pageType != 10) {
			renderer.mode = 100;
			this.requestRender();
		}
		else {
			renderer.mode = 101;
			this.requestRender();
		}
		if (this.progressListener != null) {
			progressListener.onStateChanged(true, true, false);
		}
		if (progressListener != null) {
			progressListener.onBoundsChanged(newPage, pageType);
		}
	}
	
	public boolean isEmptyPage() {
		return noteContents.getPageIndex() <= 0;
	}
	
	@Override
	public void onPageLoaded(int dragType, TextData data) {
		if (dragType == 1) {
			Log.i(tag, "handleMessage() - FXGlobal.MSG_ATTACH_OBJECT, FXGlobal.TEXT_ADD");
			if (data == null || !this.requestItemSlot(4)) {
				return;
			}
			this.noteContents.addTextData(data);
			needsReload = true;
			selectedItemId = data.getTimestamp();
			pageStore.setDirty(true);
		} else if (dragType == 2) {
			Log.i(tag, "handleMessage() - MSG_ATTACH_OBJECT, FXEditText.TEXT_MODIFY");
			if (data != null) {
				noteContents.addTextData(data);
				needsReload = true;
				pageStore.setDirty(true);
			}
		}
		renderer.mode = modeHandleEdit;
		this.requestRender();
	}

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	// Several touch paths call the listener without a null check, so it must be set before touch
	// is enabled.
	public void setProgressListener(RenderCallback listener) {
		this.progressListener = listener;
	}
}
