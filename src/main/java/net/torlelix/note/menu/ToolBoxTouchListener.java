/*
 * Reports touch state on the toolbox's pager, close button and seek bars to the toolbox listener.
 * Down and move report true, while up and cancel report false.
 */
package net.torlelix.note.menu;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class ToolBoxTouchListener implements View.OnTouchListener {

  final FloatingToolBox toolBox;

  ToolBoxTouchListener(FloatingToolBox mFloationgToolBox) {
    toolBox = mFloationgToolBox;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        Log.d("FloatingToolBox", "mOnTouchListener - ACTION_UP or ACTION_CANCEL, view id : " + view.getId());
        if (toolBox.listener != null) {
          toolBox.listener.onToolTouchChanged(false);
        }
      break;

      case MotionEvent.ACTION_DOWN:
        Log.d("FloatingToolBox", "mOnTouchListener - ACTION_DOWN, view id : " + view.getId());
        if (toolBox.listener != null) {
          toolBox.listener.onToolTouchChanged(true);
        }
      break;

      // Sent on every move event, so the listener receives true again and again while a finger
      // drags.
      case MotionEvent.ACTION_MOVE:
        if (toolBox.listener != null) {
          toolBox.listener.onToolTouchChanged(true);
        }
      break;
      
    case MotionEvent.ACTION_CANCEL:
      Log.d("FloatingToolBox", "mOnTouchListener - ACTION_UP or ACTION_CANCEL, view id : " + view.getId());
      if (toolBox.listener != null) {
        toolBox.listener.onToolTouchChanged(false);
      }
      break;        
    }
    // Returning false leaves each event to the view's own handling, so clicks, swipes and seek bar
    // drags still work.
    return false;
  }
}
