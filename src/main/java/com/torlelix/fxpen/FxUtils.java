/*
 * Static helpers for a GL drawing surface. measureSurface records the usable surface size and the
 * scale factors that fit a 1050 x 1740 page into it. The coordinate converters, hit tests, text
 * sizing and text measurement all read that shared state, so measureSurface must run before them;
 * until then width and height are 0. Other members check GL errors, convert dp to pixels, log with
 * optional compaction and dump a document's page list.
 */
package com.torlelix.fxpen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class FxUtils {

	/**
	 * Usable surface size in pixels, written only by measureSurface and 0 before it runs.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static float scaleX = 1.0f;
	private static float scaleY = 1.0f;

	static int offsetX = 0;
	static int offsetY = 0;

	public static void measureSurface(Context context, int width, int height) {
		Log.e("FXGlobal", "[c] MeasureSurface()+ " + width + ", " + height);
		int systemUiNaviHeight = 0;
		// The navigation bar height is subtracted only on devices that have no permanent menu key
		// and whose reported display height differs from the real screen height.
		if (!hasMenuKey(context) && !isScreenRealSizeMatch(context)) {
			systemUiNaviHeight = getNavigationBarHeight(context);
			Log.e("FXGlobal", "[c] MeasureSurface() - systemUiHeight: "
					+ systemUiNaviHeight);
		}

		screenWidth = width;
		// The stored height excludes that bar, so page fitting and all coordinate conversion use
		// only the remaining area.
		screenHeight = height - systemUiNaviHeight;
		// 0.6034483 is 1050 / 1740. A wider surface sets scaleX, e.g. 1200 x 1600 gives 1600*1050
		// / (1200*1740) ≈ 0.805. A narrower one sets scaleY, e.g. 1080 x 1920 gives ≈ 0.932. Each
		// call sets one factor and resets the other to 1.
		float viewRatio = ((float) screenWidth / screenHeight);

		// Fit the 1050 x 1740 note page into the surface.
		if (0.6034483f < viewRatio) {
			scaleX = ((float) (screenHeight * 1050) / (screenWidth * 1740));
			scaleY = 1.0f;
		} else {
			scaleX = 1.0f;
			scaleY = ((float) (screenWidth * 1740) / (screenHeight * 1050));
		}
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static float getScaleX() {
		return scaleX;
	}

	public static float getScaleY() {
		return scaleY;
	}

	private static boolean hasMenuKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	@SuppressLint("NewApi")
	private static boolean isScreenRealSizeMatch(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		Point sizeOfRealScreen = new Point();
		display.getRealSize(sizeOfRealScreen);
		int realWidth = sizeOfRealScreen.x;
		int realHeight = sizeOfRealScreen.y;

		Log.i("FXGlobal", "[c] CheckScreenRealSize - screen:" + screenWidth
				+ "," + screenHeight + ", realSize:" + realWidth + ","
				+ realHeight);

		return screenHeight == realHeight;
	}

	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int result = 0;
		// Looks up the platform dimen resource by name; an id of 0 means it was not found, and the
		// method then returns 0.
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (0 < resourceId) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Check GLES20.glGetError(), and log exception if needed.
	 * 
	 * @param tag
	 *            Message for log.
	 */
	public static void checkGlError(String tag) {
		// Loops because glGetError reports one error flag per call; every pending error is logged
		// and printed with a stack trace, and nothing is thrown.
		for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20
				.glGetError()) {
			Log.e("CheckGlError", tag + ": glError " + error);
			new RuntimeException(tag + ": glError " + error).printStackTrace();
		}
	}

	/**
	 * Change density independent pixel to pixel.
	 * 
	 * @param context
	 *            Use getContext() method of View class.
	 * @param dpValue
	 *            Density independent pixel value.
	 * @return Pixel value for input value.
	 */
	public static float dpToPx(Context context, float dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Rotate point.
	 * 
	 * @param angle
	 *            Rotation angle.
	 * @param cx
	 *            Pivot point x
	 * @param cy
	 *            Pivot point y
	 * @param x
	 *            Target point x
	 * @param y
	 *            Target point y
	 * @return Rotated point x, y. The length is 2.
	 */
	public static float[] rotatePoint(float angle, float cx, float cy, float x,
			float y) {
		float[] rotatePointData = new float[2];
		float rotatedX;
		float rotatedY;

		// Translates to the pivot, applies the 2D rotation matrix with the angle in degrees, then
		// translates back. Example: rotating (1, 0) about (0, 0) by 90 gives about (0, 1).
		float tx = x - cx;
		float ty = y - cy;

		double cosA = Math.cos(angle * Math.PI / 180f);
		double sinA = Math.sin(angle * Math.PI / 180f);

		rotatedX = (float) ((tx * cosA) - (ty * sinA) + cx);
		rotatedY = (float) ((tx * sinA) + (ty * cosA) + cy);

		rotatePointData[0] = rotatedX;
		rotatePointData[1] = rotatedY;

		return rotatePointData;
	}

	/**
	 * Check the target point is in or out of rotated rectangle.
	 * 
	 * @param angle
	 *            Rotation angle.
	 * @param left
	 *            Rectangle's left.
	 * @param top
	 *            Rectangle's top.
	 * @param width
	 *            Rectangle's width.
	 * @param height
	 *            Rectangle's height.
	 * @param x
	 *            Target point x
	 * @param y
	 *            Target point y
	 * @return true if the target point is inside the rectangle.
	 */
	public static boolean isPointInRotatedRect(float angle, float left,
			float top, float width, float height, float x, float y) {
		// left, top, width and height are in GL units with y growing upward, so the center lies
		// below top.
		float centerX = left + (width / 2f);
		float centerY = top - (height / 2f);

		// x and y are screen pixels. The point is rotated back by -angle around the center in
		// screen space, then converted to GL units for the bounds test.
		float[] centerPoint = FxUtils.toScreenCoords(centerX, centerY);
		float[] newPoint = rotatePoint(-angle, centerPoint[0], centerPoint[1],
				x, y);
		newPoint = toNormalizedCoords(newPoint[0], newPoint[1]);

		float minX, maxX, minY, maxY;
		// Min and max are sorted so that a negative width or height still forms a valid box.
		if (left < (left + width)) {
			minX = left;
			maxX = (left + width);
		} else {
			minX = (left + width);
			maxX = left;
		}

		if (top > (top - height)) {
			maxY = top;
			minY = (top - height);
		} else {
			maxY = (top - height);
			minY = top;
		}

		if (newPoint[0] >= minX && newPoint[0] <= maxX) {
			if (newPoint[1] <= maxY && newPoint[1] >= minY) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPointInRotatedArea(float angle, float left,
			float top, float width, float height, float cx, float cy, float x,
			float y) {
		// Unlike isPointInRotatedRect, the pivot cx, cy is used as given in screen pixels, and the
		// bounds are not sorted, so width and height must not be negative.
		float[] newPoint = rotatePoint(-angle, cx, cy, x, y);
		newPoint = toNormalizedCoords(newPoint[0], newPoint[1]);

		if (newPoint[0] >= left && newPoint[0] <= (left + width)) {
			if (newPoint[1] <= top && newPoint[1] >= (top - height)) {
				return true;
			}
		}
		return false;
	}

	public static double getAngleDegrees(float x1, float y1, float x2, float y2) {
		// atan2 receives dx first and dy second, so the angle is measured from the y axis, shifted
		// into [0, 360) and then mirrored as 360 minus it. Example: (0, 0) to (0, -1) gives
		// atan2(0, 1) = 0, so the result is 360, and results lie in (0, 360].
		double angleDegrees = Math.atan2((float) x1 - (float) x2,
				(float) y1 - (float) y2);

		angleDegrees = angleDegrees * 180 / Math.PI;

		if (angleDegrees < 0) {
			angleDegrees += 360;
		}

		angleDegrees = 360 - angleDegrees;

		return angleDegrees;
	}

	/**
	 * Change screen coordinates to GL coordinates.
	 * 
	 * @param x
	 *            Screen coordinate x.
	 * @param y
	 *            Screen coordinate y.
	 * @return GL coordinates x, y. The length is 2.
	 */
	public static float[] toNormalizedCoords(float x, float y) {
		float[] normalizedCoords = new float[2];

		// Maps pixels to GL units: x from 0..width becomes -1..1, and y from 0..height becomes
		// 1..-1. Example: width 1000 and x 250 give -0.5.
		normalizedCoords[0] = ((x / screenWidth) * 2.0f) - 1.0f;
		normalizedCoords[1] = (((y / screenHeight) * 2.0f) - 1.0f) * -1.0f;

		return normalizedCoords;
	}

	static float[] toNormalizedSize(float width, float height) {
		float[] normalizedSize = new float[2];

		// Sizes are multiplied by 2 because GL space spans 2 units per axis; there is no offset
		// and no y flip, unlike toNormalizedCoords.
		normalizedSize[0] = (width / screenWidth) * 2;
		normalizedSize[1] = (height / screenHeight) * 2;

		return normalizedSize;
	}

	/**
	 * Change GL coordinates to screen coordinates.
	 * 
	 * @param x
	 *            GL coordinate x.
	 * @param y
	 *            GL coordinate y.
	 * @return Screen coordinates x, y. The length is 2.
	 */
	static float[] toScreenCoords(float x, float y) {
		float[] screenCoords = new float[2];

		// Inverse of toNormalizedCoords, where dividing y by -1 undoes the flip. Example: GL (0,
		// 0) maps to the surface center.
		screenCoords[0] = (x + 1) / 2 * screenWidth;
		screenCoords[1] = (y / -1 + 1) / 2 * screenHeight;

		return screenCoords;
	}

	static float[] toScreenSize(float width, float height) {
		float[] screenSize = new float[2];

		screenSize[0] = (width / 2) * screenWidth;
		screenSize[1] = (height / 2) * screenHeight;

		return screenSize;
	}

	public static float getSizeForLevel(int level) {
		// Size grows linearly with level, as level * 5 percent of screenHeight / scaleX / 20 /
		// 1.33. Example: height 1740, scaleX 1 and level 2 give 10 * 65.41 / 100, about 6.54.
		return (float) (level * 5)
				* ((float) (((float) screenHeight / scaleX) / 20f) / 1.33f) / 100f;
	}

	public static void logError(String errorMessage) {
		Log.e("NoteSdk", errorMessage);
	}

	public static void logInfo(String tag, String prefix, String message) {
		// Compact logging drops the message and logs only the prefix.
		if (!LogFlags.compactLog) {
			Log.i(tag, prefix + " " + message);
		} else {
			Log.i(tag, prefix);
		}
	}

	public static float[] measureTextBox(Context context, String text,
			String fontPath, int textSize, boolean bold, boolean italic,
			boolean underline) {
		int flags = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;
		TextPaint textPaint = new TextPaint(flags);

		if (bold) {
			textPaint.setFakeBoldText(bold);
		}
		if (italic) {
			textPaint.setTextSkewX(-0.25f);
		}
		if (underline) {
			textPaint.setUnderlineText(underline);
		}

		// A null font path falls back to a fixed system font file.
		if (fontPath == null) {
			fontPath = "/system/fonts/DroidSans.ttf";
		}

		Typeface tf = Typeface.createFromFile(fontPath);
		textPaint.setTypeface(Typeface.create(tf, Typeface.NORMAL));

		textPaint.setTextSize(FxUtils.getSizeForLevel(textSize));

		// Limit -1 keeps trailing empty strings, so even text of just a newline yields at least
		// one line and index 0 is valid.
		String[] lines = text.split("\n", -1);

		int longestLine = 0;
		for (int i = 0; i < lines.length; i++) {
			// Lines are compared by character count, and >= lets the last of equally long lines
			// win.
			if (lines[i].length() >= lines[longestLine].length()) {
				longestLine = i;
			}
		}

		float padding = FxUtils.dpToPx(context, 3);

		float textWidth = textPaint.measureText(lines[longestLine], 0,
				lines[longestLine].length());
		// Width is the longest line's measured width plus 3 dp of padding per side. StaticLayout
		// then wraps the full text at that width to get the height, and the box is returned in GL
		// units.
		int layoutWidth = (int) (textWidth + (padding * 2));
		Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_NORMAL;

		StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth,
				layoutAlign, 1, 0, false);
		int layoutHeight = layout.getHeight();

		float[] normalizedSize = toNormalizedSize(layoutWidth, layoutHeight);

		return normalizedSize;
	}

	public static void dumpPageInfo(String prefix, NoteDocument pageInfoData) {
		if (pageInfoData != null) {
			int nPageCount = pageInfoData.pages.size();

			String pageInfoDataType;
			// The document's width field is logged as a type code; -1 through 2 have labels and
			// any other value gets an empty label. height is logged as the lock index.
			if (pageInfoData.width == -1)
				pageInfoDataType = "Previous Download Note";
			else if (pageInfoData.width == 0)
				pageInfoDataType = "Read Only";
			else if (pageInfoData.width == 1)
				pageInfoDataType = "Partial";
			else if (pageInfoData.width == 2)
				pageInfoDataType = "Full";
			else
				pageInfoDataType = "";
			Log.i("PageInfo", prefix + " PageInfoData start ------");
			Log.i("PageInfo", "Type       = [" + pageInfoData.width + "] "
					+ pageInfoDataType);
			Log.i("PageInfo", "Lock Index = " + pageInfoData.height);
			Log.i("PageInfo", "PS Count   = " + pageInfoData.pageCount);
			Log.i("PageInfo", " ");

			// In compact mode nothing is logged per page, leaving only the header and footer
			// lines.
			for (int i = 0; i < nPageCount; i++) {
				if (!LogFlags.compactLog) {
					NotePage pageInfo = pageInfoData.pages.get(i);
					Log.i("PageInfo", "PS Index [" + i + "]");
					Log.i("PageInfo", "Index = " + pageInfo.left + " ~ "
							+ pageInfo.top);
					Log.i("PageInfo", "UserUUID    = " + pageInfo.text);
					Log.i("PageInfo", "UserID      = " + pageInfo.fontName);
					Log.i("PageInfo", "NoteUUID    = " + pageInfo.fontColor);
					Log.i("PageInfo", " ");
				}
			}

			Log.i("PageInfo", prefix + " PageInfoData end --------");
			Log.i("PageInfo", " ");
		} else {
			// A null document is reported as an error instead of throwing.
			Log.e("PageInfo", prefix + " PageInfoData :: pageInfoData is null!!");
		}
	}
}
