/*
 * Hooks that FlipAnimationTask calls: onStart on each frame, onFlip with the outcome, onStop on
 * cancel.
 */
package com.torlelix.fxpen;

interface FlipController {
	boolean isActive();
	void setActive(boolean active);
	
	void onStart();
	void onStop();
	void onFlip(boolean forward, boolean finish, boolean canceled);
}
