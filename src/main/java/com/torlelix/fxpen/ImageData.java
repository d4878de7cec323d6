/*
 * Scene object for a placed image. It holds a bitmap, its source path, and a position, size and
 * rotation in GL units, where the position is the top-left corner and y grows upward. The path
 * constructor decodes the file scaled against the given limits, sizes it from its pixels through
 * FxUtils and centers it on the surface. The copy constructor shares the source's bitmap object
 * instead of copying its pixels.
 */
package com.torlelix.fxpen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageData extends SceneObject {
	private final String tag = "FXImageData";
	
	private String mImagePath;

	private Bitmap mBitmap;

	private float mPosX;
	private float mPosY;
	private float mWidth;
	private float mHeight;
	private float mRotation;

	public ImageData(int id) {
		super(3, id);
	}

	public ImageData(int lock, ImageData data) {
		super(3, lock);

		mPosX = data.getPosX();
		mPosY = data.getPosY();
		mWidth = data.getWidth();
		mHeight = data.getHeight();
		mRotation = data.getRotation();
		mBitmap = data.getBitmap();
		mImagePath = data.getImagePath();
		
		// Except when lock is 1, the source's timestamp is copied onto the new object.
		if (lock != 1) {
			setTimestamp(data.getTimestamp());
		}
	}

	public ImageData(int id, String path, int limitWidth, int limitHeight) {
		super(3, id);

		// Sizing needs the bitmap, so it is skipped when loadBitmap fails.
		if (!loadBitmap(path, limitWidth, limitHeight)) {
			return;
		}

		float[] normalizedSize = FxUtils.toNormalizedSize(mBitmap.getWidth(), mBitmap.getHeight());

		mWidth = normalizedSize[0];
		mHeight = normalizedSize[1];
		// Centers the image: the left edge is -1 plus half the free width, and the top is 1 minus
		// half the free height. Example: width 1 gives x -0.5, and height 0.5 gives y 0.25.
		mPosX = -1.0f + (2.0f - mWidth) / 2;
		mPosY = 1.0f + (mHeight - 2.0f) / 2;
		mRotation = 0f;
	}
	
	@Override
	public void release() {
		// The bitmap and path are released only when getType() returns 1.
		if (getType() == 1) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mImagePath = null;
		}
	}
	
	
	public String getImagePath() {
		return mImagePath;
	}

	public float getPosX() {
		return mPosX;
	}

	public float getPosY() {
		return mPosY;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public float getCenterX() {
		return mPosX + (mWidth / 2);
	}

	public float getCenterY() {
		return mPosY - (mHeight / 2);
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
	}

	public float getRotation() {
		return mRotation;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean loadBitmap(String path, int limitWidth, int limitHeight) {

		if (path == null) {
			Log.e(tag, "CreateImageBitmap, path is null");
			return false;
		}

		mImagePath = StorageManager.getExistingFileName(path);

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image bounds, which pick the sample size before the real
		// decode.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);

		// scale is the larger of the two ratios to the limits; above 2 each side is sampled down
		// by 4, above 1 by 2, otherwise not at all. Example: 4000 x 3000 with limits 1000 x 1000
		// gives scale 4 and sample size 4.
		float ratioWidth = (float) options.outWidth / (float) limitWidth;
		float ratioHeight = (float) options.outHeight / (float) limitHeight;
		float scale = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;

		if (scale > 2.0f) {
			options.inSampleSize = 4;
		} else if (scale > 1.0f) {
			options.inSampleSize = 2;
		} else {
			options.inSampleSize = 1;
		}

		options.inJustDecodeBounds = false;

		mBitmap = BitmapFactory.decodeFile(path, options);

		// Images smaller than the limits are resized by 0.5 / scale, which makes the dominant side
		// half its limit. Example: 400 x 200 with limits 1000 x 1000 gives scale 0.4 and a 500 x
		// 250 bitmap.
		if (mBitmap != null && scale < 1.0f) {
			Bitmap tempBitmap = Bitmap.createScaledBitmap(mBitmap,
					(int) (options.outWidth * (0.5f / scale)),
					(int) (options.outHeight * (0.5f / scale)), true);

			// createScaledBitmap can return the same bitmap, so the old one is recycled only when
			// a new one was made.
			if (!tempBitmap.equals(mBitmap)) {
				mBitmap.recycle();
				mBitmap = tempBitmap;
			}
		}

		if (mBitmap == null) {
			Log.e(tag, "CreateImageBitmap, mBitmap is null");
			return false;
		}

		return true;
	}

	public void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	public void setPosition(float x, float y) {
		mPosX = x;
		mPosY = y;
	}

	public boolean containsPoint(float x, float y) {
		// x and y are screen pixels, while the stored box is in GL units.
		if (FxUtils.isPointInRotatedRect(mRotation, mPosX, mPosY, mWidth, mHeight, x, y)) {

			return true;
		}
		return false;
	}
}
