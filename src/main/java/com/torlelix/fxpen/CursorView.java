/*
 * Draws the floating cursor as a filled circle in the owner's colour, centred in the view.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class CursorView extends View {

	FloatingCursor owner;

	CursorView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint myPaint = new Paint();
		myPaint.setColor(owner.color);
		// The radius combines a fixed fifth with four fifths scaled by scale/maxSize. For size 100
		// that gives 5.6 at scale 0 and 28 at maxSize.
		float offset = ((((((owner.size/2) * 0.8f) * 0.7f) * 0.8f) * owner.scale) / owner.maxSize) + (((((owner.size/2) * 0.8f) * 0.7f) * 0.2f));
		canvas.drawCircle(getWidth()/2, getHeight()/2, offset, myPaint);
	}
}
