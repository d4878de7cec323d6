/*
 * A fallback ControlPointListener that ignores every control point's values and only logs an error
 * under the StrokeRenderer tag on each call.
 */
package com.torlelix.fxpen.render;

import android.util.Log;

class NullControlPointListener implements ControlPointListener {

    final StrokeRenderer renderer;

    NullControlPointListener(StrokeRenderer renderer){
        this.renderer = renderer;
    }

    @Override
    public void onControlPoint(float x, float y, float pressure, float velocity, long penTimestamp) {
        Log.e("StrokeRenderer", "There is no implementation of ControlPointDataInterface !!");
    }
}
