/*
 * Handles touches on one brush image in the floating toolbox's pager. A press tells the toolbox
 * listener that a tool is being touched. A release scrolls the pager to this brush's page and
 * clears that state. Each instance keeps the page index it was made for, so tapping a neighbouring
 * brush selects that brush.
 */
package net.torlelix.note.menu;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class BrushItemTouchListener implements View.OnTouchListener {

  final BrushPagerAdapter pagerAdapter;
  private final int pageIndex;

  BrushItemTouchListener(BrushPagerAdapter pagerAdapter, int pageIndex) {
    super();
    this.pagerAdapter = pagerAdapter;
    this.pageIndex = pageIndex;
  }
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        Log.d("NotePagerAdapter", "imageView - ACTION_UP");
        // Uses the index fixed at construction, so the tapped brush becomes the current page with
        // a smooth scroll.
        pagerAdapter.toolBox.brushPager.setCurrentItem(pageIndex, true);
        if (pagerAdapter.toolBox.listener != null) {
          pagerAdapter.toolBox.listener.onToolTouchChanged(false);
        }
      break;
      case MotionEvent.ACTION_DOWN:
        Log.d("NotePagerAdapter", "imageView - ACTION_DOWN");
        if (pagerAdapter.toolBox.listener != null){
          pagerAdapter.toolBox.listener.onToolTouchChanged(true);
        }
      break;
      case MotionEvent.ACTION_CANCEL:
        Log.d("NotePagerAdapter", "imageView - ACTION_CANCEL");
        // A cancel that arrives while the pager is scrolling leaves the touched state set.
        if (!pagerAdapter.toolBox.brushPager.isScrolling()) {
          if (pagerAdapter.toolBox.listener != null) {
            pagerAdapter.toolBox.listener.onToolTouchChanged(false);
          }
        }
      break;
    }
    // Returning true consumes every event, so this image gets the whole gesture up to ACTION_UP.
    return true;
  }
}
