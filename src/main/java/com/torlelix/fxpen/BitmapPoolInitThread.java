/*
 * Captures a controller and an index at construction, so the deferred call made from run always
 * uses those two values.
 */
package com.torlelix.fxpen;

import android.util.Log;

/**
 * Runs controller.initPagePool(index) on whatever thread executes it.
 */
class BitmapPoolInitThread implements Runnable {
	
	final BookController controller;
	private final int index;
	
	BitmapPoolInitThread(BookController controller, int index) {
		this.controller = controller;
		this.index = index;
	}

	@Override
	public void run() {
		
		Log.d("FXBook","mBitmapPoolInitThread() - run()");
		this.controller.initPagePool(index);
	}
}
