/*
 * Draws the picker's face from fields of the ColorPickerPopup it holds: the ring's lower half in
 * ringColor, its upper half in indicatorColor, outer and inner boundary circles, and a point
 * bitmap centred in the square. Fresh Paints are made on each draw; null rects and a null or
 * recycled bitmap are skipped.
 */
package net.torlelix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class ColorPickerRingView extends View {
	final ColorPickerPopup picker;
	
	ColorPickerRingView(ColorPickerPopup picker, Context context) {
		super(context);
		
		this.picker = picker;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw lower half of the ring with ring color
		Paint mHueRingPaint = new Paint();
		mHueRingPaint.setColor(picker.ringColor);
		mHueRingPaint.setAntiAlias(true);
		mHueRingPaint.setStyle(Paint.Style.STROKE);
		mHueRingPaint.setStrokeWidth(picker.rimWidth);
		// Angle 0 is three o'clock and sweeps run clockwise, so -0.5 to 180 covers the lower half;
		// the upper arc below starts at 179.5, overlapping each seam by half a degree.
		if (picker.ringRect != null)
			canvas.drawArc(picker.ringRect, -0.5f, 180 + 0.5f, false, mHueRingPaint);
		
		// Draw upper half with indicator color for color picked
		mHueRingPaint = new Paint();
		mHueRingPaint.setColor(picker.indicatorColor);
		mHueRingPaint.setAntiAlias(true);
		mHueRingPaint.setStyle(Paint.Style.STROKE);
		mHueRingPaint.setStrokeWidth(picker.ringWidth);
		if (picker.ringRect != null)
			canvas.drawArc(picker.ringRect, 180 - 0.5f, 180 + 0.5f, false, mHueRingPaint);
		
		
		// Sum of red, green and blue, 0 to 765; above 200 picks the black boundary and point. Pure
		// red (255) gets black; grey 0x404040 (192) gets white.
		int alpha = Color.red(picker.indicatorColor) + Color.green(picker.indicatorColor) + Color.blue(picker.indicatorColor);
		
		int color;
		Bitmap iconBitmap;
		if(alpha > 200) {
			color = picker.blackColor;
			iconBitmap = picker.blackPointBitmap;
		} else {
			color = picker.whiteColor;
			iconBitmap = picker.whitePointBitmap;
		}
		
		Paint mBoundaryPaint = new Paint();
		mBoundaryPaint.setColor(color);
		mBoundaryPaint.setAntiAlias(true);
		mBoundaryPaint.setStyle(Paint.Style.STROKE);
		mBoundaryPaint.setStrokeWidth(picker.boundaryRimWidth);
		if (picker.outerRect != null)
			canvas.drawArc(picker.outerRect, -90, 360, false, mBoundaryPaint);
		if (picker.innerRect != null)
			canvas.drawArc(picker.innerRect, -90, 360, false, mBoundaryPaint);

		if(iconBitmap != null) {
			if(!iconBitmap.isRecycled()) {
				
				// 정 가운데 위치
				canvas.drawBitmap(iconBitmap,
						(picker.size - iconBitmap.getWidth()) * 0.5f,
						(picker.size - iconBitmap.getHeight()) * 0.5f,
						null
				);
			}
		}
	}
}
