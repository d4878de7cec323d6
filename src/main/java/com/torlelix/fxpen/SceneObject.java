/*
 * Base class for drawable scene items, holding an id, a type code, a visibility flag that starts
 * true, a bounding box and a timestamp. Subclasses must supply release to free whatever they own.
 */
package com.torlelix.fxpen;

public abstract class SceneObject {

    private int objectId;
    private int type;
    private long timestamp;
    private boolean visible;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public SceneObject(int id, int type) {
        this.objectId = id;
        this.visible = true;
        this.type = type;
        // only type 1 records its creation time
        if (this.type == 1) {
            // nanoTime is a monotonic clock reading, usable for ordering objects or measuring
            // intervals but not as a calendar time.
            this.timestamp = System.nanoTime();
        } else {
            // Any other type starts at -1, which setTimestamp can later replace.
            this.timestamp = -1;
        }

    }

    public abstract void release();

    public int getObjectId() {
        return objectId;
    }

    public int getType() {
        return type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * The four edges are stored as given; no ordering between left and right or top and bottom is
     * checked.
     */
    public void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
