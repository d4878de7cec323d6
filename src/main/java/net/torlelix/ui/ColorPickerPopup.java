/*
 * Shows a square overlay window that takes no touches or focus, holding a ColorPickerRingView, and
 * places it so its centre follows given screen coordinates. The constructor reads sizes, colours
 * and point bitmaps from resources and works out three concentric rects, which the ring view reads
 * directly from these fields on each draw. show adds the view, updatePosition moves and redraws it
 * only while it is shown, and hide removes it.
 */
package net.torlelix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.torlelix.fxpen.FxUtils;

import net.torlelix.note.R;

public class ColorPickerPopup {
	
	private final String tag = "ColorPickerView";
	private Context context;
	private ColorPickerRingView view = null;
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams = null;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;
	/**
	 * Side of the square window in pixels, and the square the ring view draws in.
	 */
	int size;

	// 테두리 폭과 색상, 포인트 비트맵
	int rimWidth;
	int boundaryRimWidth;
	int ringWidth;
	int indicatorColor = 0xffffffff;
	int blackColor;
	int whiteColor;
	Bitmap blackPointBitmap;
	Bitmap whitePointBitmap;
	/**
	 * Never assigned after this, so it adds nothing to ringRect and innerRect.
	 */
	private int inset = 0;
	private int pointColor = 0xffffffff;

	// 경계 원이 그려지는 영역
	RectF outerRect = new RectF();
	RectF innerRect = new RectF();

	// Hue color ring variables
	int ringColor = 0xffffffff;
	RectF ringRect = new RectF();

	// Layout Bounds
	private float topBound;
	private float bottomBound;
	private float leftBound;
	private float rightBound;
	
	// default offset
	private int offsetX = 0;
	private int offsetY = 0;
	
	public ColorPickerPopup(Context context) {
		Log.i(tag, "ColorPickerView");

		this.context = context;
		Resources resources = this.context.getResources();
		
		// 링 뷰 생성
		view = new ColorPickerRingView(this, this.context);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// setSize must run before setRimWidths, which builds the rects from size; the vertical
		// bounds below also read size.
		setSize((int)resources.getDimension(R.dimen.colorpicker_size));
		setRimWidths((int)resources.getDimension(R.dimen.colorpicker_rim_width), (int)resources.getDimension(R.dimen.colorpicker_boundary_rim_width));
		setBoundaryColors(resources.getColor(R.color.colorpicker_boundary_black), resources.getColor(R.color.colorpicker_boundary_white));
		loadPointBitmaps(R.drawable.picker_point_b, R.drawable.picker_point_w);
		
		// 상하 경계 세팅
		// 메뉴 바 아래로 붙임
		topBound = (int)(resources.getDimension(R.dimen.canvas_menu_height) - (size * 0.5f));
		// 아래쪽 경계
		bottomBound = topBound + FxUtils.getScreenHeight();
	}
	
	private void setSize(int size) {
		this.size = size;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Touches pass through to the window beneath; no-limits lets the window sit partly off
		// screen; translucent keeps areas outside the circles see-through.
		layoutParams = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	}
	
	private void setRimWidths(int rimWidth, int boundaryRimWidth) {
		this.rimWidth = rimWidth;
        this.ringWidth = rimWidth;
		this.boundaryRimWidth = boundaryRimWidth;
		
		// A stroke is centred on its rect's edge. With size 100, boundary 4 and rim 10, outerRect
		// spans 2 to 98 (stroke 0 to 4), ringRect 8 to 92 (stroke 3 to 13), innerRect 15 to 85
		// (stroke 13 to 17).
		int so2 = boundaryRimWidth / 2;
		outerRect = new RectF(
				so2,
				so2,
				size - so2,
				size - so2);
		
		ringRect = new RectF(
				inset + boundaryRimWidth + (rimWidth / 2.0f)-1,
                inset + boundaryRimWidth + (rimWidth / 2.0f)-1,
				size - inset - boundaryRimWidth - (rimWidth / 2.0f)+1,
				size - inset - boundaryRimWidth - (rimWidth / 2.0f)+1);
		
		innerRect = new RectF(
				inset + boundaryRimWidth +rimWidth + (boundaryRimWidth / 2.0f)-1,
                inset + boundaryRimWidth +rimWidth + (boundaryRimWidth / 2.0f)-1,
				size - inset - boundaryRimWidth -rimWidth - (boundaryRimWidth / 2.0f)+1,
				size - inset - boundaryRimWidth -rimWidth - (boundaryRimWidth / 2.0f)+1);
	}
	
	private void setBoundaryColors(int blackColor, int whiteColor) {
		this.blackColor = blackColor;
		this.whiteColor = whiteColor;
	}
	
	private void loadPointBitmaps(int black, int white) {
		blackPointBitmap = BitmapFactory.decodeResource(context.getResources(), black);
		whitePointBitmap = BitmapFactory.decodeResource(context.getResources(), white);
	}
	
	public void show(float x, float y) {
		// x is the centre: subtract half the size, add the offset, then clamp so the centre stays
		// between leftBound and rightBound. With size 100, leftBound 50 and x 20, x becomes -30
		// with its centre at 20, so x is set to 0. While both bounds are zero, every centre is
		// moved to zero.
		layoutParams.x = (int)x - (size / 2) + offsetX;
		if(layoutParams.x + (size * 0.5f) < leftBound)
			layoutParams.x = (int)(leftBound + (size * -0.5f));
		else
		if(layoutParams.x + (size * 0.5f) > rightBound)
			layoutParams.x = (int)(rightBound - (size * 0.5f));
		
		// Unlike x, y is clamped on the top edge, not the centre, against bounds set in the
		// constructor.
		layoutParams.y = (int)y - (size / 2) + offsetY;
		if(layoutParams.y < topBound)
			layoutParams.y = (int)topBound;
		else
		if(layoutParams.y > bottomBound)
			layoutParams.y = (int)bottomBound;
		
		if(!view.isShown())
			windowManager.addView(view, layoutParams);
	}
	
	public void updatePosition(float x, float y) {
		layoutParams.x = (int)x - (size / 2) + offsetX;
		if(layoutParams.x + (size * 0.5f) < leftBound)
			layoutParams.x = (int)(leftBound + (size * -0.5f));
		else
		if(layoutParams.x + (size * 0.5f) > rightBound)
			layoutParams.x = (int)(rightBound - (size * 0.5f));
		
		layoutParams.y = (int)y - (size / 2) + offsetY;
		if(layoutParams.y < topBound)
			layoutParams.y = (int)topBound;
		else
		if(layoutParams.y > bottomBound)
			layoutParams.y = (int)bottomBound;
		
		if(view.isShown()) {
			windowManager.updateViewLayout(view, layoutParams);
			view.invalidate();
		}
	}
	
	public void hide() {
		if(isShowing()) {
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
		}
	}
	
	public boolean isShowing() {
		return view.isShown();
	}
	
	// X 축의 보여지는 경계를 정한다.
	public void setHorizontalBounds(float left, float right) {
		leftBound = left;
		rightBound = right;
	}
	
	public float getLeftBound() {
		return leftBound;
	}
	
	/**
	 * Neither colour setter redraws; the new colour shows at the next updatePosition or other
	 * redraw.
	 */
	public void setRingColor(int color) {
		ringColor = color;
	}
	
	public void setIndicatorColor(int color) {
		indicatorColor = color;
	}
	
	/**
	 * 표시할 때 위치 offset 을 지정
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * 설정된 위치 offset 을 가져간다.
	 */
	public int[] getOffset() {
		return new int[] {
			offsetX,
			offsetY
		};
	}
	
	// 소멸자 대신 해제 하는 함수
	public void release() {
		
		// After release the ring view's null checks skip every arc and the point bitmap, so it
		// draws nothing.
		if(blackPointBitmap != null) {
			if(!blackPointBitmap.isRecycled()) {
				blackPointBitmap.recycle();
			}
			
			blackPointBitmap = null;
		}
		
		if(whitePointBitmap != null) {
			if(!whitePointBitmap.isRecycled()) {
				whitePointBitmap.recycle();
			}
			whitePointBitmap = null;
		}
		
		if(outerRect != null) outerRect = null;
		if(innerRect != null) innerRect = null;
		if(ringRect != null) ringRect = null;
	}
}
