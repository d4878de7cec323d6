/*
 * Ease-out curve mapping 0 to 0 and 1 to 1; input 0.5 gives 0.96875.
 */
package net.torlelix.note;

import android.view.animation.Interpolator;

class EaseOutInterpolator implements Interpolator {

	public float getInterpolation(float f) {
		// Quintic ease-out
		// y = (x - 1)^ 5 + 1
		return ((f -= 1.0f) * f * f * f * f + 1);		
	}
}
