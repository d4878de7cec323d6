/*
 * On message 0 redraws the circle and, while it runs, advances progress by one, wrapping past max
 * to zero, then reposts itself after frameDelay milliseconds.
 */
package net.torlelix.ui;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
	final FXProgressCircle circle;
	
	ProgressHandler(FXProgressCircle circle) {
		super();
		
		this.circle = circle;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			circle.invalidate();

			if (circle.running) {
				circle.progress++;

				if (circle.progress > circle.max) {
					circle.progress = 0;
				}

				circle.handler.sendEmptyMessageDelayed(0, circle.frameDelay);

			}
			break;
		}
	}
}
