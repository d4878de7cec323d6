/*
 * Selects one item of a thumbnail strip when run; NotePagerAdapter posts it to the strip, so the
 * selection happens in a later message-loop pass.
 */
package net.torlelix.note;

class ThumbnailScrollRunnable implements Runnable {
	private final HorizontalListView listView;
	private final int position;
	
	final NotePagerAdapter pager;

	ThumbnailScrollRunnable(NotePagerAdapter pager, HorizontalListView listView, int position) {
		this.pager = pager;
		this.listView = listView;
		this.position = position;
	}
	
	public void run() {
		listView.setSelection(position);
	}
}
