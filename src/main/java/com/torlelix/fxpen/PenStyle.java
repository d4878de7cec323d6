/*
 * Holds one pen's index, shape, width and packed color, and keeps a float RGBA copy of that color
 * that setColor rebuilds on each call. The constructor fills rgba from the still-unset color
 * field, so all four channels read zero until setColor runs.
 */
package com.torlelix.fxpen;

import android.graphics.Color;

public class PenStyle {

    public static float defaultWidth = 0.25f;

    private int index;
    private int lastIndex;
    private int width;
    private int shape;
    private int color;

    private float[] rgba;

    PenStyle(int index) {
        this.index = index;
        this.lastIndex = -1;

        this.rgba = new float[4];
        // default
        this.rgba[0] = Color.red(this.color)/255.0f;
        this.rgba[1] = Color.green(this.color)/255.0f;
        this.rgba[2] = Color.blue(this.color)/255.0f;
        this.rgba[3] = Color.alpha(this.color)/255.0f;
    }

    void setShape(int shape) {
        this.shape = shape;
    }

    void setWidth(int width) {
        this.width = width;
    }

    /**
     * Each channel is split out of the packed ARGB int and divided by 255 into the range 0 to 1;
     * for example 0x80FF0000 gives alpha about 0.502, red 1.0, green 0 and blue 0.
     */
    void setColor(int color) {
        this.color = color;
        this.rgba[0] = Color.red(this.color)/255.0f;
        this.rgba[1] = Color.green(this.color)/255.0f;
        this.rgba[2] = Color.blue(this.color)/255.0f;
        this.rgba[3] = Color.alpha(this.color)/255.0f;
    }

    public int getIndex() {
        return index;
    }

    public int getShape() {
        return shape;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Returns the live array, so a caller's edits change this style's channels until the next
     * setColor overwrites them.
     */
    public float[] getRgba() {
        return rgba;
    }

    int getColor() {
        return color;
    }

}
