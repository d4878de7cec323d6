/*
 * Callback interface for events reported to a host: touches and clicks, and changes to scale,
 * position, colour and alpha. It also carries undo/redo availability, progress start, update and
 * stop, and the results of page adds, deletes, saves and refreshes. Further callbacks cover saved
 * thumbnails and image files, and out-of-memory codes. All 31 methods are abstract, so an
 * implementer must supply every one, even for events it ignores.
 */
package com.torlelix.fxpen;

import android.view.MotionEvent;

public interface RenderCallback {
	public void onScaleChanged(float scale);
	public void onTouchStart(MotionEvent event);
	public void onTouchEnd(MotionEvent event);
	public void onXChanged(float x);
	public void onYChanged(int y);
	public void onColorChanged(int color);
	public void onBoundsChanged(int left, int top);
	public void onAlphaChanged(int alpha);
	public void onStateChanged(boolean undoEnabled, boolean redoEnabled, boolean freezeButtonEnabled);
	public void onFlagsChanged(int penToolAlphaPressureFlag, boolean f1, boolean f2, boolean f3);
	/**
	 * start and stop take several positional booleans, so arguments must follow the declared
	 * order.
	 */
	public void start(int total, boolean animate, boolean lock, boolean pause);
	public void stop(boolean unlock, boolean resume, boolean keepProgress);
	public void reset();
	public void update(int current, int total);
	public void onProgress(int max, int progress);
	public void reportZoom(float scale);
	public void onPageAdded(boolean success);
	public void onPageDeleted(boolean success);
	public void refreshPage(boolean pageCount, boolean history, boolean thumbnail);
	public void onPageValueChanged(int current, int count);
	public void onInputActionUpdated();
	public void onUndoRedoFinished();
	public void onThumbnailSaved(int id);
	public void onPageSaved(int id);
	public void onImageFileSaved(boolean success, String path, int style);
	public void onHistoryDrawn();
	public void onSelectedObjectDeleted();
	public void onOneClick();
	public void onDoubleClick();
	public void onLongTouch(MotionEvent event, int toolType);
	public void onOutOfMemory(int code);
}
