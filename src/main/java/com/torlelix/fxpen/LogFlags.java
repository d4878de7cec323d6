package com.torlelix.fxpen;

public class LogFlags {
	/**
	 * Package-private. When set, FxUtils.logInfo drops the message text.
	 */
	static boolean compactLog = false;
	public static boolean verboseLog = false;
	
	public static void setCompactLog(boolean on) {
		compactLog = on;
	}
	
	public static void setVerboseLog(boolean on) {
		verboseLog =  on ? false : true;
	}
}
