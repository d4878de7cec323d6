/*
 * Runs requestLayout on the given HorizontalListView each time it is run.
 */
package net.torlelix.note;

class LayoutRequestRunnable implements Runnable {
	final HorizontalListView listView;

	LayoutRequestRunnable(HorizontalListView parent) {
		this.listView = parent;
	}

	public void run() {
		this.listView.requestLayout();
	}
}
