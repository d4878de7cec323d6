package net.torlelix.note.imagecrop;

import android.graphics.Bitmap;
import android.graphics.RectF;

class CropUtils {

    /**
     * Maps crop from photo's coordinates into target's. Returns null when photo has no area.
     */
    static RectF getScaledCropBounds(RectF crop, RectF photo, RectF target) {
        if (photo.width() == 0 || photo.height() == 0) {
            return null;
        }
        float sx = target.width() / photo.width();
        float sy = target.height() / photo.height();
        return new RectF(target.left + (crop.left - photo.left) * sx,
                target.top + (crop.top - photo.top) * sy,
                target.left + (crop.right - photo.left) * sx,
                target.top + (crop.bottom - photo.top) * sy);
    }

    /** The pixel count of the bitmap. */
    static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getWidth() * bitmap.getHeight();
    }
}
