/*
 * A scene object for a pen stroke: it copies its color into its own four-float array, records raw
 * samples in a PointStore and keeps a list of VertexBuffer blocks. release frees every non-null
 * buffer and drops both collections, but only when the stroke's type is 1. replaceBuffer releases
 * all current buffers so the list ends holding just the new one.
 */
package com.torlelix.fxpen;

import java.util.ArrayList;

public class Stroke extends SceneObject {

    private int penId;
    private float width;
    private float[] color = new float[4];
    private int layer;
    /**
     * index starts at -1 and nothing in this class changes it.
     */
    private int index = -1;
    private ArrayList<VertexBuffer> points;
    private PointStore pointStore;

    /**
     * This constructor leaves points and pointStore null, so setPoints must supply a list before
     * addBuffer or replaceBuffer is used.
     */
    public Stroke(int id, int type) {
        super(id, type);
    }

    /**
     * Copies the first four entries of color instead of keeping the caller's array, so later
     * changes to that array do not reach the stroke; color must hold at least four values.
     */
    public Stroke(int id, int type, int penId, int layer, float[] color, float width) {
        super(id, type);

        this.penId = penId;
        this.color[0] = color[0];
        this.color[1] = color[1];
        this.color[2] = color[2];
        this.color[3] = color[3];
        this.width = width;
        this.points = new ArrayList<>();
        this.pointStore = new PointStore();
        this.layer = layer;
    }

    @Override
    public void release() {
        // Only type 1 strokes free their buffers and point store; for any other type release
        // leaves both in place.
        if (points != null && getType() == 1) {
            int length = points.size();
            VertexBuffer buffer;
            for (int i = 0; i < length; i++) {
                buffer = points.get(i);
                if (buffer != null) {
                    buffer.release();
                }
            }
            points.clear();
            // Nulling the list after clearing it makes a second release call skip this block.
            points = null;
        }
        if (pointStore != null && getType() == 1) {
            pointStore.clear();
            pointStore = null;
        }
    }

    public void addPoint(float x, float y, float f, float tilt, long time) {
        pointStore.addPoint(x, y, f, tilt, time);
    }

    public void addBuffer(VertexBuffer buffer) {
        points.add(buffer);
    }

    // Releases all current buffers and keeps only the given one
    public void replaceBuffer(VertexBuffer buffer) {
        int length = points.size();
        for (int i = 0; i < length; i++) {
            VertexBuffer temp = points.get(i);
            temp.release();
        }
        // Clearing after the releases means the list ends with exactly the new buffer, so a stroke
        // rebuilt three times still holds one.
        points.clear();
        addBuffer(buffer);
    }

    public int getPenId() {
        return penId;
    }

    public float[] getColor() {
        return color;
    }

    public ArrayList<VertexBuffer> getPoints() {
        return points;
    }

    public int getLayer() {
        return layer;
    }

    public float getWidth() {
        return width;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setColor(float[] color) {
        this.color[0] = color[0];
        this.color[1] = color[1];
        this.color[2] = color[2];
        this.color[3] = color[3];
    }

    /**
     * The list is kept by reference, so release on a type 1 stroke empties the caller's list as
     * well.
     */
    public void setPoints(ArrayList<VertexBuffer> points) {
        this.points = points;
    }

    public int getIndex() {
        return index;
    }

}
