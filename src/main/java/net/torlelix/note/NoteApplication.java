/*
 * Sets up process-wide settings once at start: server config from the stored debug mode when debug
 * logging is on and config 0 otherwise, compact logging whenever debug logging is off, and surface
 * measurement from the canvas dimensions. The other overrides only log.
 */
package net.torlelix.note;

import android.app.Application;
import android.util.Log;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.LogFlags;

public class NoteApplication extends Application {

	private final String logTag = "NoteApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(logTag, "onCreate()+");
		
		if (ServerConfig.isDebugLogging()) {
			ServerConfig.setDebugMode(this, ServerConfig.getDebugMode(this));
		} else {
			ServerConfig.applyServerConfig(0);
		}
		
		LogFlags.setCompactLog(!ServerConfig.isDebugLogging());
		
		FxUtils.measureSurface(getApplicationContext(), (int)getResources().getDimension(R.dimen.canvas_width), (int)getResources().getDimension(R.dimen.canvas_height));
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		Log.d(logTag, "onTerminate()+");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.d(logTag, "onLowMemory()+");
	}
}
