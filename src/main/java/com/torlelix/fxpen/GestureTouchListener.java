/*
 * Forwards each touch on the view it is attached to into the editor's gesture detector, and
 * returns the detector's answer as whether the event was consumed.
 */
package com.torlelix.fxpen;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final TextEditor editor;

    GestureTouchListener(TextEditor editor) {
        this.editor = editor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return editor.gestureDetector.onTouchEvent(event);
    }
}
