package net.torlelix.note.imagecrop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image turned by its rotation with a crop rectangle; both rectangles are kept in the
 * bitmap's pixels. Free mode fits the whole image to the view: a drag inside the rectangle moves
 * it, a drag at a corner resizes it, locked to the aspect once one is applied. Static mode fits
 * the rectangle itself to the view, so a drag moves the image under a fixed frame and the
 * rectangle keeps its size.
 */
public class CropView extends View {
    private static final float MIN_SIZE = 16;
    private static final int MOVE = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchSlop;
    private Bitmap bitmap = null;
    private RectF crop;
    private RectF photo;
    private int rotation;
    private boolean staticRect;
    // Crop width / height in bitmap pixels, 0 while free.
    private float aspect = 0;
    // The corner being dragged (0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom), MOVE, or -1.
    private int dragged = -1;
    private float lastX, lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = 24 * context.getResources().getDisplayMetrics().density;
    }

    void setup(Bitmap bitmap, RectF crop, RectF photo, int rotation, boolean staticRect) {
        this.bitmap = bitmap;
        this.photo = new RectF(photo);
        this.crop = new RectF(crop);
        this.crop.offset(photo.centerX() - crop.centerX(), photo.centerY() - crop.centerY());
        this.rotation = rotation;
        this.staticRect = staticRect;
        aspect = 0;
        invalidate();
    }

    /** Locks the crop to the aspect of the output, as seen after rotation. */
    void applyOutputAspect(int width, int height) {
        applyAspect(width, height);
    }

    /** Locks the crop to aspectX:aspectY as seen after rotation, shrinking it about its centre. */
    void applyAspect(float aspectX, float aspectY) {
        aspect = (rotation % 180 == 0) ? aspectX / aspectY : aspectY / aspectX;
        float w = Math.min(crop.width(), photo.width());
        float h = Math.min(crop.height(), photo.height());
        if (w / h > aspect) {
            w = h * aspect;
        } else {
            h = w / aspect;
        }
        crop.set(crop.centerX() - w / 2, crop.centerY() - h / 2, crop.centerX() + w / 2, crop.centerY() + h / 2);
        keepInside();
        invalidate();
    }

    RectF getCrop() {
        return (bitmap == null) ? null : new RectF(crop);
    }

    RectF getPhoto() {
        return (bitmap == null) ? null : new RectF(photo);
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    int getImageRotation() {
        return rotation;
    }

    void applyConfiguration(Configuration config) {
        invalidate();
    }

    void release() {
        bitmap = null;
        invalidate();
    }

    // Bitmap pixels to view pixels: the rotated image (static mode: the rotated crop) fitted.
    private Matrix getImageMatrix() {
        Matrix m = new Matrix();
        m.setRotate(rotation);
        RectF shown = new RectF(staticRect ? crop : photo);
        m.mapRect(shown);
        Matrix fit = new Matrix();
        fit.setRectToRect(shown, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postConcat(fit);
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Matrix m = getImageMatrix();
        canvas.drawBitmap(bitmap, m, null);
        RectF frame = new RectF();
        m.mapRect(frame, crop);
        canvas.save();
        canvas.clipRect(frame, Region.Op.DIFFERENCE);
        canvas.drawColor(0x99000000);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(touchSlop / 12);
        paint.setColor(0xffffffff);
        canvas.drawRect(frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] at = { event.getX(), event.getY() };
        float[] moved = { event.getX() - lastX, event.getY() - lastY };
        inverse.mapPoints(at);
        inverse.mapVectors(moved);
        lastX = event.getX();
        lastY = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragged = staticRect ? MOVE : findCorner(at[0], at[1], inverse.mapRadius(touchSlop));
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragged == MOVE) {
                // Static mode moves the image under the frame, so the crop goes the other way.
                float sign = staticRect ? -1 : 1;
                crop.offset(sign * moved[0], sign * moved[1]);
                keepInside();
            } else if (dragged >= 0) {
                resize(at[0], at[1]);
            }
            invalidate();
            break;
        default:
            dragged = -1;
        }
        return true;
    }

    private int findCorner(float x, float y, float slop) {
        float[] corners = { crop.left, crop.top, crop.right, crop.top, crop.right, crop.bottom, crop.left, crop.bottom };
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[i * 2], y - corners[i * 2 + 1]) <= slop) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : -1;
    }

    // Moves the dragged corner to x, y within the photo; the opposite corner stays.
    private void resize(float x, float y) {
        boolean left = dragged == 0 || dragged == 3;
        boolean top = dragged < 2;
        float ax = left ? crop.right : crop.left;
        float ay = top ? crop.bottom : crop.top;
        float w = Math.max(MIN_SIZE, left ? ax - Math.max(x, photo.left) : Math.min(x, photo.right) - ax);
        float h = Math.max(MIN_SIZE, top ? ay - Math.max(y, photo.top) : Math.min(y, photo.bottom) - ay);
        if (aspect > 0) {
            if (w / h > aspect) {
                w = h * aspect;
            } else {
                h = w / aspect;
            }
        }
        crop.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
        keepInside();
    }

    private void keepInside() {
        crop.offset(Math.max(photo.left - crop.left, 0) + Math.min(photo.right - crop.right, 0),
                Math.max(photo.top - crop.top, 0) + Math.min(photo.bottom - crop.bottom, 0));
        // Float rounding may leave an edge a hair outside, which roundOut would turn into a pixel.
        crop.intersect(photo);
    }
}
