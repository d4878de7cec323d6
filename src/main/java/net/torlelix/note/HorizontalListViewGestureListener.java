/*
 * Turns GestureDetector callbacks into HorizontalListView actions. Down and fling events are
 * handed to the list. A scroll adds its horizontal distance to nextX under the list's lock and
 * requests layout. Taps and long presses hit-test the visible children in screen coordinates and
 * report the adapter position leftViewIndex + 1 + child index to whichever listeners are set.
 */
package net.torlelix.note;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class HorizontalListViewGestureListener extends GestureDetector.SimpleOnGestureListener {
	final HorizontalListView listView;

	HorizontalListViewGestureListener(HorizontalListView parent) {
		this.listView = parent;
	}

	public boolean onDown(MotionEvent event) {
		return this.listView.handleDown(event);
	}

	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return this.listView.handleFling(event1, event2, velocityX, velocityY);
	}


	public boolean onScroll(MotionEvent e1, MotionEvent  e2, float distanceX, float distanceY) {

		synchronized(this.listView){
			// The fraction is dropped by the cast, so 3.7 pixels adds 3. Vertical distance is
			// ignored, and returning true consumes the scroll.
			this.listView.nextX += (int)distanceX;
		}

		this.listView.requestLayout();
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {

		int i = 0;
		while(i < this.listView.getChildCount()) {
			View item = this.listView.getChildAt(i);
			if (this.isTouchInView(e, item)) {
				if(this.listView.onItemClickListener != null){
					// With leftViewIndex 4, tapping the third child (i = 2) reports position 7 and
					// its adapter id. Only the first child hit is reported.
					this.listView.onItemClickListener.onItemClick(this.listView, item, this.listView.leftViewIndex + 1 + i, this.listView.adapter.getItemId(this.listView.leftViewIndex + 1 + i));
				}

				if(this.listView.onItemSelectedListener != null){
					this.listView.onItemSelectedListener.onItemSelected(this.listView, item, this.listView.leftViewIndex + 1 + i, this.listView.adapter.getItemId(this.listView.leftViewIndex + 1 + i));
				}

				break;
			}else{
				++i;
			}
		}

		return true;
	}

	public void onLongPress(MotionEvent e) {

		int childCount = this.listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View itemView = this.listView.getChildAt(i);
			if (this.isTouchInView(e, itemView)) {
				if (this.listView.onItemLongClickListener != null) {
					// Uses the same position formula as taps; if no child contains the press, no
					// listener is called.
					this.listView.onItemLongClickListener.onItemLongClick(this.listView, itemView, this.listView.leftViewIndex + 1	+ i, this.listView.adapter.getItemId(i + (this.listView.leftViewIndex + 1)));
				}
				break;
			}
		}
	}
	
	/**
	 * Both rectangles use screen coordinates, from getLocationOnScreen and getRawX/getRawY, so the
	 * list's own position does not matter. Rect.contains includes the left and top edges but
	 * excludes the right and bottom edges.
	 */
	private boolean isTouchInView(MotionEvent e, View view) {
		Rect viewRect = new Rect();
		int[] listViewCoords = new int[2];
		view.getLocationOnScreen(listViewCoords);
		int x = listViewCoords[0];
		int y = listViewCoords[1];
		int right = x + view.getWidth();
		int bottom = y + view.getHeight();
		viewRect.set(x, y, right, bottom);
		
		return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
	}
}
