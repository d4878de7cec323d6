/*
 * Forwards adapter events to HorizontalListView. A change sets dataChanged under the list's lock,
 * an invalidation resets the list, and both then redraw and relayout it.
 */
package net.torlelix.note;

import android.database.DataSetObserver;

class HorizontalListViewDataObserver extends DataSetObserver {
	final HorizontalListView listView;

	HorizontalListViewDataObserver(HorizontalListView parent) {
		this.listView = parent;
	}

	public void onChanged() {
		synchronized(this.listView){
			this.listView.dataChanged = true;
		}
		this.listView.invalidate();
		this.listView.requestLayout();
	}

	public void onInvalidated() {
		this.listView.reset();
		this.listView.invalidate();
		this.listView.requestLayout();
	}
}
