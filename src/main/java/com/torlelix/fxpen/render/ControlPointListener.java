package com.torlelix.fxpen.render;

/**
 * Receives the control point data of a stroke.
 */
public interface ControlPointListener {
    /**
     * Called once per control point with position, pressure, size and timestamp.
     */
    void onControlPoint(float x, float y, float pressure, float size, long timestamp);
}
