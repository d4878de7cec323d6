/*
 * Drags the floating toolbox by its top area. A press records where inside the area the finger
 * landed. Each move places the toolbox so that point stays under the finger, clamped to
 * FloatingToolBox's static bounds.
 */
package net.torlelix.note.menu;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class TouchAreaListener implements View.OnTouchListener {
  
  final FloatingToolBox toolBox;
  
  TouchAreaListener(FloatingToolBox mFloationgToolBox) {
    toolBox = mFloationgToolBox;
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean result = true;
    switch (e.getAction()) {
    case MotionEvent.ACTION_MOVE:
      float rawX = e.getRawX();
      float rawY = e.getRawY();
      // Raw coordinates come from the screen; for example, rawX 400 with an offset of 30 gives x
      // 370, which is then clamped to the range minX to maxX.
      float x = rawX - toolBox.touchOffsetX;
      float y = rawY - toolBox.touchOffsetY;
      
      //Range check
      if (x < FloatingToolBox.minX)
        x = FloatingToolBox.minX;
      else if (x > FloatingToolBox.maxX)
        x = FloatingToolBox.maxX;
      
      // The same clamp applies vertically, between minY and maxY from the last layout.
      if (y < FloatingToolBox.minY)
        y = FloatingToolBox.minY;
      else if (y > FloatingToolBox.maxY)
        y = FloatingToolBox.maxY;
      
      toolBox.setX(x);
      toolBox.setY(y);
      break;
      
    case MotionEvent.ACTION_DOWN:
      Log.d("FloatingToolBox", "mTouchArea.onTouch - ACTION_DOWN");
      if (toolBox.listener != null) {
        toolBox.listener.onToolTouchChanged(true);
      }

      // Stored on the toolbox so that later move events can subtract them.
      toolBox.touchOffsetX = e.getX();
      toolBox.touchOffsetY = e.getY();
      break;

    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      Log.d("FloatingToolBox", "mTouchArea.onTouch - ACTION_UP or ACTION_CANCEL");
      if (toolBox.listener != null) {
        toolBox.listener.onToolTouchChanged(false);
      }
      break;
    }
    // Always true, so this area receives the whole gesture.
    return result;
  }
}
