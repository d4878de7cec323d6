/*
 * Shows a cursor as one of three non-focusable, non-touchable overlay windows: a drawn circle or
 * one of two image drawables, each size pixels square. show() picks the view by mode and adds it
 * with its centre at the given point. updatePosition, hide and isShowing then act only on that
 * mode's view. size, maxSize, color and scale are read by CursorView when it draws.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

class FloatingCursor {
	
	// 1 shows the drawn circle view, 2 and 3 show the image views
	private int mode;
	
	private Context context;
	
	private WindowManager windowManager;
	
	private CursorView firstView;
	private LayoutParams firstParams;
	
	private ImageView secondView ;
	private LayoutParams secondParams;
	
	private ImageView thirdView;
	private LayoutParams thirdParams;
	
	/**
	 * Divisor for scale in CursorView's radius; a scale equal to maxSize gives the full circle.
	 */
	int maxSize;
	int size;
	
	/**
	 * color and scale take effect on the circle's next draw; the setters only store them.
	 */
	int color;
	float scale;
	
	FloatingCursor(final Context pContext, final int pSize, final int pMaxSize) {
		context = pContext;
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		size = pSize;
		maxSize = pMaxSize;
		
		firstView = new CursorView(context);
		// Back-reference through which CursorView reads color, scale and size.
		firstView.owner = this;
		// TOP|LEFT gravity makes x and y plain screen offsets, and NOT_TOUCHABLE lets touches pass
		// to the windows underneath.
		firstParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		firstParams.gravity = Gravity.LEFT | Gravity.TOP;
		firstParams.width = size;
		firstParams.height = size;
		
		
		
		secondView = new ImageView(context);
		secondParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		secondParams.gravity = Gravity.LEFT | Gravity.TOP;
		secondView.setBackgroundResource(R.drawable.cursor_charpen);
		secondParams.width = size;
		secondParams.height = size;
		
		thirdView = new ImageView(context);
		thirdParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		thirdParams.gravity = Gravity.LEFT | Gravity.TOP;
		thirdView.setBackgroundResource(R.drawable.cursor_handpen);
		thirdParams.width = size;
		thirdParams.height = size;
	}
	
	/**
	 * Centres the mode's view on (pX, pY): size 40 at (100, 100) puts its top-left corner at (80,
	 * 80). A mode other than 1 to 3 does nothing here but is still stored.
	 */
	void show(int pMode, float pX, float pY) {
		mode = pMode;
		if(mode == 1) {
			firstParams.x = ((int)pX) - size / 2;
			firstParams.y = ((int)pY) - size / 2;
			
			// Skips addView for a view that is already attached, which WindowManager would reject.
			if(!firstView.isShown()) {
				windowManager.addView(firstView, firstParams);
			}
		}
		else if(mode == 2) {
			secondParams.x = ((int)pX) - size / 2;
			secondParams.y = ((int)pY) - size / 2;
			
			if(!secondView.isShown()) {
				windowManager.addView(secondView, secondParams);
			}
		}
		else if(mode == 3) {
			thirdParams.x = ((int)pX) - size / 2;
			thirdParams.y = ((int)pY) - size / 2;
			
			if(!thirdView.isShown()) {
				windowManager.addView(thirdView, thirdParams);
			}
		}
	}
	
	/**
	 * Needs the view added by show() first, since updateViewLayout works only on an attached view.
	 */
	void updatePosition(float pX, float pY) {
		if(mode == 1) {
			firstParams.x = ((int)pX) - size / 2;
			firstParams.y = ((int)pY) - size / 2;
			
			windowManager.updateViewLayout(firstView, firstParams);
		}
		else if(mode == 2) {
			secondParams.x = ((int)pX) - size / 2;
			secondParams.y = ((int)pY) - size / 2;
			windowManager.updateViewLayout(secondView, secondParams);
		}
		else if(mode == 3) {
			thirdParams.x = ((int)pX) - size / 2;
			thirdParams.y = ((int)pY) - size / 2;
			
			windowManager.updateViewLayout(thirdView, thirdParams);
		}
	}
	
	/**
	 * mode is kept, so a later show() with the same mode re-adds the same view.
	 */
	void hide() {
		if(mode == 1) {
			if(isShowing()) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(firstView);
			}
		}
		else if(mode == 2) {
			if(isShowing()) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(secondView);
			}
		}
		else if(mode == 3) {
			if(isShowing()) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(thirdView);
			}
		}
	}
	
	/**
	 * False for any mode other than 1 to 3, including before the first show().
	 */
	boolean isShowing() {
		boolean result = false;
		if(mode == 1) {
			result = firstView.isShown();
		}
		else if(mode == 2) {
			result = secondView.isShown();
		}
		else if(mode == 3) {
			result = thirdView.isShown();
		}
		return result;
	}
	
	void setScale(float pScale) {
		scale = pScale;
	}
	
	void setColor(int pColor) {
		color = pColor;
	}
}
