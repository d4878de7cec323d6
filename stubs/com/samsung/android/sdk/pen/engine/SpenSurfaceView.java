package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.samsung.android.sdk.pen.document.SpenPageDoc;

/**
 * Stand-in for the S Pen SDK's drawing surface (a device vendor's SDK): it captures the page it is
 * given as a plain white bitmap of the requested scale.
 */
public class SpenSurfaceView {
    private SpenPageDoc page;

    public SpenSurfaceView(Context context) {
    }

    public boolean setPageDoc(SpenPageDoc page, boolean animate) {
        this.page = page;
        return true;
    }

    public Bitmap capturePage(float ratio) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.width * ratio)),
                Math.max(1, (int) (page.height * ratio)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public void closeControl() {
    }

    public void close() {
    }
}
