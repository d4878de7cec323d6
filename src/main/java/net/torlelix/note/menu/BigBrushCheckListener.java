/*
 * Copies the checkbox's checked state into the brush menu's useBigBrush flag and logs the new
 * value.
 */
package net.torlelix.note.menu;

import android.util.Log;
import android.widget.CompoundButton;

class BigBrushCheckListener implements CompoundButton.OnCheckedChangeListener {

  final BrushMenu brushMenu;

  BigBrushCheckListener(BrushMenu brushMenu) {
    super();
    this.brushMenu = brushMenu;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The value is written straight into the shared BrushMenu field, and no listener is told about
    // it.
    brushMenu.useBigBrush = isChecked;

    Log.e("BrushMenu", "mCheckBoxUseBigBrush.onCheckedChanged() - mUseBigBrush: " + brushMenu.useBigBrush);
  }
}
