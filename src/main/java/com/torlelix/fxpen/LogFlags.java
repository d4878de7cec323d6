/*
 * Global switches: compactLog shortens FxUtils logging, and fingerDrawing is set to the opposite
 * of the pen drawing mode.
 */
package com.torlelix.fxpen;

public class LogFlags {
	static boolean compactLog = false;
	public static boolean fingerDrawing = false;
	
	public static void setCompactLog(boolean on) {
		compactLog = on;
	}
	
	public static void setPenDrawingMode(boolean penDrawingMode) {
		fingerDrawing =  penDrawingMode ? false : true;
	}
}
