/*
 * Wraps one native pen engine instance behind SpenPenInterface, so the canvas code can drive it
 * like any other pen. A native handle is taken from native_init when the object is created, and
 * each interface method forwards to a static native method with that handle as its first argument.
 * Drawing reaches native code only while a bitmap is held that has not been recycled, and
 * setBitmap both records the bitmap here and hands it to the native side. Setters and draw calls
 * whose native result is false raise an unchecked exception built from SpenError.getError() and
 * toString(), while getters pass native results straight back.
 */
package com.samsung.android.sdk.pen.pen.preload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.samsung.android.sdk.pen.plugin.interfaces.SpenPenInterface;
import com.samsung.android.sdk.pen.util.SpenError;

import java.util.ArrayList;

public class MontblancFountainPen implements SpenPenInterface {
    /**
     * Java-side copy of the target bitmap; while it is null, draw and redrawPen do nothing.
     */
    private Bitmap mBitmap;
    /**
     * Created by native_init while the object is being built, so it exists before any method runs;
     * being final, every call for this object's life addresses the same native instance.
     */
    public final int nativeMontblancFountainPen = native_init();

    /**
     * The boolean from native_construct is discarded, so a native failure here raises no
     * exception.
     */
    public void construct() {
        native_construct(this.nativeMontblancFountainPen);
    }

    @Override
    public void onLoad(Context context) {
        // The Context argument is not passed on; only the handle reaches native code.
        native_onLoad(this.nativeMontblancFountainPen);
    }

    @Override
    public String getPrivateKeyHint() {
        return null;
    }

    @Override
    public boolean unlock(String key) {
        // Accepts any key, null included, so this pen never stays locked.
        return true;
    }

    @Override
    public void onUnload() {
        // Clearing the bitmap before native unload turns later draw and redrawPen calls into
        // no-ops.
        this.mBitmap = null;
        native_onUnload(this.nativeMontblancFountainPen);
    }

    @Override
    public void setProperty(Bundle bundle) {
        // Unlike setSize or setColor, the native result is ignored, so a rejected bundle fails
        // silently.
        native_setProperty(this.nativeMontblancFountainPen, bundle);
    }

    @Override
    public void getProperty(Bundle bundle) {
        native_getProperty(this.nativeMontblancFountainPen, bundle);
    }

    @Override
    public int getNativeHandle() {
        return this.nativeMontblancFountainPen;
    }

    @Override
    public void draw(MotionEvent motionEvent, RectF mRectF) {
        // No bitmap means nothing to draw into, so the event is dropped without error.
        if (this.mBitmap != null) {
            if (this.mBitmap.isRecycled()) {
                // Dropping the recycled bitmap makes later calls skip at the null check instead of
                // testing isRecycled again.
                this.mBitmap = null;
                return;
            }
            // Writes a fully transparent pixel at (0, 0) before the native call; on an immutable
            // Android bitmap setPixel throws IllegalStateException, so such a bitmap fails here
            // first.
            this.mBitmap.setPixel(0, 0, 0);
            // Only pointer index 0 supplies the tool type, e.g. MotionEvent.TOOL_TYPE_STYLUS for a
            // pen tip, even when the event carries more pointers.
            if (!native_draw(this.nativeMontblancFountainPen, motionEvent, mRectF, motionEvent.getToolType(0))) {
                SpenError.ThrowUncheckedException(SpenError.getError(), toString());
            }
        }
    }

    @Override
    public void redrawPen(MotionEvent motionEvent, RectF mRectF) {
        // Same bitmap guard and pixel write as draw, but native_redraw is used to repaint rather
        // than extend the stroke.
        if (this.mBitmap != null) {
            if (this.mBitmap.isRecycled()) {
                this.mBitmap = null;
                return;
            }
            this.mBitmap.setPixel(0, 0, 0);
            if (!native_redraw(this.nativeMontblancFountainPen, motionEvent, mRectF, motionEvent.getToolType(0))) {
                SpenError.ThrowUncheckedException(SpenError.getError(), toString());
            }
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Stored before the null test, so passing null just clears the bitmap without a native
        // call; if native_setBitmap fails, the field still holds the new bitmap when the exception
        // is thrown.
        this.mBitmap = bitmap;
        if (this.mBitmap != null && !native_setBitmap(this.nativeMontblancFountainPen, bitmap)) {
            SpenError.ThrowUncheckedException(SpenError.getError(), toString());
        }
    }

    @Override
    public Bitmap getBitmap() {
        return this.mBitmap;
    }

    @Override
    public void setReferenceBitmap(Bitmap bitmap) {
    }

    @Override
    public void setSize(float size) {
        // The value is not checked against getMinSettingValue or getMaxSettingValue here; only a
        // false native result raises an exception.
        if (!native_setSize(this.nativeMontblancFountainPen, size)) {
            SpenError.ThrowUncheckedException(SpenError.getError(), toString());
        }
    }

    @Override
    public float getSize() {
        return native_getSize(this.nativeMontblancFountainPen);
    }

    @Override
    public float getMinSettingValue() {
        return native_getMinSettingValue(this.nativeMontblancFountainPen);
    }

    @Override
    public float getMaxSettingValue() {
        return native_getMaxSettingValue(this.nativeMontblancFountainPen);
    }

    @Override
    public void setColor(int color) {
        if (!native_setColor(this.nativeMontblancFountainPen, color)) {
            SpenError.ThrowUncheckedException(SpenError.getError(), toString());
        }
    }

    @Override
    public int getColor() {
        return native_getColor(this.nativeMontblancFountainPen);
    }

    @Override
    public void setCurveEnabled(boolean curveEnabled) {
        if (!native_setCurveEnabled(this.nativeMontblancFountainPen, curveEnabled)) {
            SpenError.ThrowUncheckedException(SpenError.getError(), toString());
        }
    }

    @Override
    public boolean isCurveEnabled() {
        return native_isCurveEnabled(this.nativeMontblancFountainPen);
    }

    @Override
    public void setAdvancedSetting(String advancedSetting) {
        if (!native_setAdvancedSetting(this.nativeMontblancFountainPen, advancedSetting)) {
            SpenError.ThrowUncheckedException(SpenError.getError(), toString());
        }
    }

    @Override
    public String getAdvancedSetting() {
        return native_getAdvancedSetting(this.nativeMontblancFountainPen);
    }

    /**
     * Shows no settings panel; the listener and layout are not used.
     */
    @Override
    public void showAdvancedSetting(Context context, SpenPenInterface.ChangeListener mChangeListener, ViewGroup mLayout) {
    }

    @Override
    public void hideAdvancedSetting() {
    }

    @Override
    public RectF getStrokeRect(PointF[] points, float[] pressures, int[] toolTypes, float size, boolean curveEnabled, String advancedSetting) {
        // Size, curve flag and advanced setting come from the arguments, not from this pen's
        // current getters, so the rectangle can be computed for a stroke drawn with other
        // settings.
        return native_getStrokeRect(this.nativeMontblancFountainPen, points, pressures, toolTypes, size, curveEnabled, advancedSetting);
    }

    @Override
    public boolean getPenAttribute(int attribute) {
        return native_getPenAttribute(this.nativeMontblancFountainPen, attribute);
    }

    /**
     * Every native method is static and keyed by the handle, so which native instance is affected
     * depends only on the int passed in.
     */
    private static native ArrayList<Object> native_command(int handle, int command, ArrayList<Object> args);

    private static native boolean native_construct(int handle);

    private static native boolean native_draw(int handle, MotionEvent motionEvent, RectF rectF, int toolType);

    private static native boolean native_end(int handle, MotionEvent motionEvent, RectF rectF, int toolType);

    private static native void native_finalize(int handle);

    private static native String native_getAdvancedSetting(int handle);

    private static native int native_getColor(int handle);

    private static native float native_getMaxSettingValue(int handle);

    private static native float native_getMinSettingValue(int handle);

    private static native boolean native_getPenAttribute(int handle, int attribute);

    private static native boolean native_getProperty(int handle, Bundle bundle);

    private static native float native_getSize(int handle);

    private static native RectF native_getStrokeRect(int handle, PointF[] points, float[] pressures, int[] toolTypes, float size, boolean curveEnabled, String advancedSetting);

    private static native int native_init();

    private static native boolean native_isCurveEnabled(int handle);

    private static native boolean native_move(int handle, MotionEvent motionEvent, RectF rectF, int toolType);

    private static native void native_onLoad(int handle);

    private static native void native_onUnload(int handle);

    private static native boolean native_redraw(int handle, MotionEvent motionEvent, RectF rectF, int toolType);

    private static native boolean native_setAdvancedSetting(int handle, String advancedSetting);

    private static native boolean native_setBitmap(int handle, Bitmap bitmap);

    private static native boolean native_setColor(int handle, int color);

    private static native boolean native_setCurveEnabled(int handle, boolean curveEnabled);

    private static native boolean native_setProperty(int handle, Bundle bundle);

    private static native boolean native_setReferenceBitmap(int handle, Bitmap bitmap);

    private static native boolean native_setSize(int handle, float size);

    private static native boolean native_start(int handle, MotionEvent motionEvent, RectF rectF, int toolType);
}
