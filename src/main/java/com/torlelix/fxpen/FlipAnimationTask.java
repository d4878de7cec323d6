/*
 * Run as a Runnable, it animates a page flip by stepping owner.currentX out to surfaceWidth or
 * back to 0, calling controller.onStart() after each frame of about 17 ms. It then waits on
 * owner.lockObject while waitingForNotify is set. It reports through onFlip whether it was
 * interrupted and finally clears isAutoAnimating.
 */
package com.torlelix.fxpen;

import android.util.Log;

class FlipAnimationTask implements Runnable {
	final FlipEffect owner;
	private final boolean forward;
	private final boolean finish;
	
	FlipAnimationTask(final FlipEffect owner, final boolean forward, final boolean finish) {
		this.owner = owner;
		this.forward = forward;
		this.finish = finish;
	}
	
	@Override
	public void run() {
		float step = 1.0f;
		boolean flipBack = false;
		boolean sleepInterrupted = false;
		boolean isInterrupted = false;
		// rightSide with forward, or neither flag, flips back to 0. Exactly one of the two flags
		// animates out to surfaceWidth.
		if(owner.rightSide && forward) {
			flipBack = true;
		}
		else if(owner.rightSide || forward) {
			while(owner.currentX < owner.surfaceWidth) {
				// Thread.interrupted() clears the flag as it reads it, so the result is kept in
				// isInterrupted for the cancel report.
				isInterrupted = Thread.interrupted();
				if(isInterrupted) {
					break;
				}
				
				step += 1.0f;
				// step reaches 2 before its first use, so moves grow 3.3, 4.95, 6.6 pixels per
				// frame and the flip accelerates.
				owner.currentX += step * 1.65f;
				owner.currentX = owner.currentX > owner.surfaceWidth ? owner.surfaceWidth : owner.currentX;
				owner.controller.onStart();
				
				try {
					// 1 frame
					Thread.sleep((long) 17);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					sleepInterrupted = true;
				}
			}
			// An interrupted loop stops short, so currentX is snapped to the end and one more
			// frame is drawn.
			if(owner.currentX != owner.surfaceWidth) {
				owner.currentX = owner.surfaceWidth;
				owner.controller.onStart();
			}
		}
		else {
			flipBack = true;
		}
		
		if(flipBack) {
			while(owner.currentX > 0.0f) {
				isInterrupted = Thread.interrupted();
				if(isInterrupted) {
					break;
				}
				
				step += 1.0f;
				owner.currentX -= step * 1.65f;
				owner.currentX = owner.currentX < 0.0f ? 0.0f : owner.currentX;
				owner.controller.onStart();
				
				try {
					// 1 frame
					Thread.sleep((long) 17);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					sleepInterrupted = true;
				}
			}
			if(owner.currentX != 0.0f) {
				owner.currentX = 0.0f;
				owner.controller.onStart();
			}
		}
		
		Log.i("FlipEffect", "[c] doFlipAutoAnimation() - mIsCompleteWaitingLock: " + owner.waitingForNotify);
		// Wait until completion is notified on the lock.
		synchronized (owner.lockObject) {
			try {
				if(owner.waitingForNotify) {
					owner.lockObject.wait();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				sleepInterrupted = true;
			}
			
			owner.waitingForNotify = false;
		}
		
		
		// Confirm.
		owner.isActive = false;
		owner.controller.onFlip(forward, finish, isInterrupted || sleepInterrupted);
		
		// A cancelled flip also gets onStop after onFlip.
		if(isInterrupted || sleepInterrupted) {
			owner.isActive = false;
			
			// End event.
			owner.controller.onStop();
		}
		
		owner.isAutoAnimating = false;
	}
}
