package com.samsung.android.sdk.pen.document;

/**
 * Stand-in for the S Pen SDK's page document (a device vendor's SDK): a blank page of a size.
 */
public class SpenPageDoc {
    public final int width;
    public final int height;

    SpenPageDoc(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
