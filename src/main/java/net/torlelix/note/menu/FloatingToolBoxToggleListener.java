/*
 * Flips the brush menu's useFloatingToolBox flag on each click and reports the new value to the
 * menu's listener, if one is set. It then sends a message with what set to 7 to the menu's parent
 * handler.
 */
package net.torlelix.note.menu;

import android.os.Message;
import android.util.Log;
import android.view.View;

class FloatingToolBoxToggleListener implements View.OnClickListener {

  final BrushMenu brushMenu;

  FloatingToolBoxToggleListener(BrushMenu brushMenu) {
    super();
    this.brushMenu = brushMenu;
  }

  @Override
  public void onClick(View v) {
    if (brushMenu.useFloatingToolBox) {
      brushMenu.useFloatingToolBox = false;
    }
    else {
      brushMenu.useFloatingToolBox = true;
    }

    Log.e("BrushMenu", "mCheckBoxFloatingToolBox.onClick() - mUseFloatingToolBox: " + brushMenu.useFloatingToolBox);

    if (brushMenu.listener != null) {
      brushMenu.listener.onFloatingToolBoxToggled(brushMenu.useFloatingToolBox);
    }

    // The message is sent even when no listener is set, so parentHandler must not be null.
    Message message = Message.obtain();
    message.what = 7;
    brushMenu.parentHandler.sendMessage(message);
  }
}
