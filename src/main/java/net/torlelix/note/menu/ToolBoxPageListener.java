/*
 * Turns a pager page selection into a brush type and passes it to the toolbox listener's
 * onBrushSelected.
 */
package net.torlelix.note.menu;

import android.util.Log;

import net.torlelix.note.OnPageChangeListener;

class ToolBoxPageListener implements OnPageChangeListener {

  final FloatingToolBox toolBox;

  ToolBoxPageListener(FloatingToolBox toolBox) {
    super();
    this.toolBox = toolBox;
  }

  @Override
  public void onPageSelected(int position) {
    Log.e("FloatingToolBox", "onPageSelected - position: " + position);
    // Starts from the current brush type, so a position outside 0 to 5 reports that type again.
    // currentBrush must be set before any page is selected.
    int type = toolBox.currentBrush.type;
    // The order matches the toolbox's tab constants and brushDrawables; for example, page 3 is
    // spray and page 5 is eraser.
    switch(position) {
      case 0:
        type = BrushData.TYPE_PEN;
        break;

      case 1:
        type = BrushData.TYPE_COLORPENCIL;
        break;

      case 2:
        type = BrushData.TYPE_BRUSH;
        break;

      case 3:
        type = BrushData.TYPE_SPRAY;
        break;

      case 4:
        type = BrushData.TYPE_HIGHLIGHTER;
        break;

      case 5:
        type = BrushData.TYPE_ERASER;
        break;
    }

    if (toolBox.listener != null) {
      toolBox.listener.onBrushSelected(type);
    }    
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
}
