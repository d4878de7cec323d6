package net.torlelix.note.stlviewer;

import android.os.Handler;

/**
 * Writes the model through saveStl and reports the saved file name, or null, to the handler.
 */
class SaveTask implements Runnable {

	final STLActivity activity;

	SaveTask(STLActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String fileName = activity.saveStl();
		Handler handler = activity.handler;
		if(handler != null) {
			handler.obtainMessage(20, fileName).sendToTarget();
		}
	}
}
