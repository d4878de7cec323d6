package com.torlelix.fxpen;

/**
 * stroke view listener
 */
public interface StrokeListener {

	/**
	 * return stroke point location.
	 */
	void onPointAdded(int x, int y);

	/**
	 * return stroke data when a stroke is finished.
	 */
	void onStrokeFinished(DataManager strokeData);

	/**
	 * return pen size
	 */
	void onSizeChanged(int size);
	
	/**
	 * return pen mode
	 */
	void onModeChanged(int mode);
}
