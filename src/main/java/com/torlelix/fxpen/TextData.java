/*
 * Holds one text block on the scene: its string, font file, size level, colour and bold, italic
 * and underline flags, plus position, size and rotation. genBitmap lays the text out with
 * StaticLayout at the current width and renders it into an ARGB bitmap. It then rewrites width and
 * height as that bitmap's normalized size. Position is kept in normalized coordinates, converted
 * from screen by the first constructor, and hitTest checks points against the rotated box.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class TextData extends SceneObject {
	private final String TAG = "FXTextData";
	
	private String text;
	private String fontPath = null;
	private int textSize = 19;
	private int color = 0xff000000;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private Bitmap bitmap;
	private float x;
	private float y;
	
	private float width;
	private float height;
	private float rotation;
	private Context context;
	
	/**
	 * width and height arrive in screen pixels, because genBitmap reads width as the bitmap's
	 * pixel width. genBitmap then replaces them with normalized values.
	 */
	public TextData(final Context context, final int id, final float x, final float y, final float width, final float height, final int color, final String text, final String fontPath, final int size, final boolean isBold, final boolean isItalic, final boolean isUnderline) {
		super(4, id);
		
		this.context = context;
		
		this.text = text;
		this.fontPath = fontPath;
		this.textSize = size;
		this.color = color;
		this.bold = isBold;
		this.italic = isItalic;
		this.underline = isUnderline;
		this.width = width;
		this.height = height;
		// A missing font file falls back to a fixed system font path so that createFromFile has a
		// file to load.
		if(!StorageManager.fileExists(this.fontPath)) {
			Log.e(TAG, "This device is not support this font!, " + this.fontPath);
			// Use as default font file.
			this.fontPath = "/system/fonts/DroidSans.ttf";
		}
		bitmap = genBitmap();
		
		final float[] normalPosition = FxUtils.toNormalizedCoords(x, y);
		this.x = normalPosition[0];
		this.y = normalPosition[1];
	}
	
	/**
	 * The source's normalized width and height are turned back into screen size for genBitmap. id
	 * 3 reuses the source's Bitmap object instead of rendering one, and any id but 1 also takes
	 * the source's timestamp.
	 */
	public TextData(final Context context, final int id, final TextData textData) {
		super(4, id);
		
		this.context = context;
		
		this.x = textData.getX();
		this.y = textData.getY();
		
		final float[] normalSize = FxUtils.toScreenSize(textData.getWidth(), textData.getHeight());
		this.width = normalSize[0];
		this.height = normalSize[1];
		this.rotation = textData.getRotation();
		
		this.text = textData.getText();
		this.fontPath = textData.getFontPath();
		this.textSize = textData.getTextSize();
		this.color = textData.getColor();
		this.bold = textData.isBold();
		this.italic = textData.isItalic();
		this.underline = textData.isUnderline();
		
		if(id == 3) {
			this.bitmap = textData.getBitmap();
		}
		else {
			this.bitmap = genBitmap();
		}
		
		if(id != 1) {
			setTimestamp(textData.getTimestamp());
		}
	}
	
	@Override
	public void release() {
		Log.i(TAG, "Destroy");
		
		if(this.context != null) {
			this.context = null;
		}
		// Bitmap, text and fontPath are freed only when getType() is not 3; after recycling,
		// getBitmap returns null.
		if(getType() != 3) {
			if(this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			this.text = null;
			this.fontPath = null;
		}
	}
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	public float getWidth() {
		return width;
	}
	public float getHeight() {
		return height;
	}
	
	public float getCenterX() {
		return x + width / 2f;
	}
	/**
	 * Centre y lies below y, so y is the top edge in a space where y grows upward.
	 */
	public float getCenterY() {
		return y - height / 2f;
	}
	
	public void setRotation(final float rotation) {
		this.rotation = rotation;
	}
	public float getRotation() {
		return rotation;
	}
	
	/**
	 * Setters only store values; this rebuilds the bitmap from them, recycling the old one first.
	 */
	public void updateBitmap() {
		Log.i(TAG, "SetBitmap");
		
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		this.bitmap = genBitmap();
		
		float[] normalSize = FxUtils.toNormalizedSize(bitmap.getWidth(), bitmap.getHeight());
		width = normalSize[0];
		height = normalSize[1];
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Bitmap genBitmap() {
		Log.i(TAG, "GenBitmap");
		
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		// Bold and italic are faked on the paint (synthetic bold, −0.25 skew), since the font
		// file's typeface is created NORMAL below.
		if(this.bold) {
			textPaint.setFakeBoldText(true);
		}
		if(this.italic) {
			textPaint.setTextSkewX(-0.25f);
		}
		if(this.underline) {
			textPaint.setUnderlineText(true);
		}
		
		textPaint.setTypeface(Typeface.create(Typeface.createFromFile(this.fontPath), Typeface.NORMAL));
		// textSize is a level that FxUtils.getSizeForLevel turns into the paint's text size.
		textPaint.setTextSize(FxUtils.getSizeForLevel(textSize));
		textPaint.setColor(color);
		
		FxUtils.toNormalizedSize(width, height);
		// Lines wrap at width minus 3 dp, matching the 3 dp shift below. Width 200 px at density 2
		// wraps at 194 and draws from x 6 to 200.
		final StaticLayout sl = new StaticLayout(this.text, textPaint, ((int) (width - FxUtils.dpToPx(context, 3f))), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// Bitmap height comes from the laid-out lines, not from the stored height.
		final Bitmap bitmap = Bitmap.createBitmap(((int) width), sl.getHeight(), Bitmap.Config.ARGB_8888);
		
		final Canvas bmpCanvas = new Canvas(bitmap);
		bmpCanvas.translate(FxUtils.dpToPx(context, 3f), 0);
		Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x00000000);
		bmpCanvas.drawPaint(paint);
		sl.draw(bmpCanvas);
		
		final float[] normalSize2 = FxUtils.toNormalizedSize(bitmap.getWidth(), bitmap.getHeight());
		width = normalSize2[0];
		height = normalSize2[1];
		
		return bitmap;
	}
	
	/**
	 * Expects normalized coordinates, like those stored by the first constructor.
	 */
	public void setPosition(final float x, final float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Units must suit the next use; genBitmap reads width as pixels.
	 */
	public void setSize(float w, float h) {
		this.width = w;
		this.height = h;
	}
	
	public void setText(final String text) {
		this.text = text;
	}
	
	public void setFontPath(final String path) {
		this.fontPath = path;
	}
	
	public void setTextSize(final int size) {
		this.textSize = size;
	}
	
	public void setColor(final int color) {
		this.color = color;
	}
	
	public void setBold(final boolean bold) {
		this.bold = bold;
	}
	
	public void setItalic(final boolean italic) {
		this.italic = italic;
	}
	
	public void setUnderline(final boolean underline) {
		this.underline = underline;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getFontPath() {
		return this.fontPath;
	}
	
	public int getTextSize() {
		return this.textSize;
	}

	public int getColor() {
		return this.color;
	}

	public boolean isBold() {
		return this.bold;
	}

	public boolean isItalic() {
		return this.italic;
	}

	public boolean isUnderline() {
		return this.underline;
	}
	
	/**
	 * The point must be in the same normalized space as the stored box.
	 */
	public boolean hitTest(float x, float y) {
		return FxUtils.isPointInRotatedRect(rotation, this.x, this.y, width, height, x, y);
	}

}
