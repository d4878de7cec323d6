package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the S Pen SDK (a device vendor's SDK): its initialization succeeds, so the viewer
 * that calls it can run.
 */
public class Spen {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
