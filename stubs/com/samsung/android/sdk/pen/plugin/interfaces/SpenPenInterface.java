package com.samsung.android.sdk.pen.plugin.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Stand-in for the S Pen SDK's pen plug-in interface (a device vendor's SDK): the methods the
 * preload pens implement.
 */
public interface SpenPenInterface {
    void onLoad(Context context);

    String getPrivateKeyHint();

    boolean unlock(String key);

    void onUnload();

    void setProperty(Bundle bundle);

    void getProperty(Bundle bundle);

    int getNativeHandle();

    void draw(MotionEvent event, RectF rect);

    void redrawPen(MotionEvent event, RectF rect);

    void setBitmap(Bitmap bitmap);

    Bitmap getBitmap();

    void setReferenceBitmap(Bitmap bitmap);

    void setSize(float size);

    float getSize();

    float getMinSettingValue();

    float getMaxSettingValue();

    void setColor(int color);

    int getColor();

    void setCurveEnabled(boolean curveEnabled);

    boolean isCurveEnabled();

    void setAdvancedSetting(String advancedSetting);

    String getAdvancedSetting();

    void showAdvancedSetting(Context context, ChangeListener listener, ViewGroup layout);

    void hideAdvancedSetting();

    RectF getStrokeRect(PointF[] points, float[] pressures, int[] toolTypes, float size, boolean curveEnabled, String advancedSetting);

    boolean getPenAttribute(int attribute);

    /** The pen setting listener that showAdvancedSetting is handed. */
    interface ChangeListener {
    }
}
