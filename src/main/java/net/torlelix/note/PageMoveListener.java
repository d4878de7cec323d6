package net.torlelix.note;

/**
 * Told once the pager has reached a page: the page position and the note page to show on it.
 */
interface PageMoveListener {
	void onPageMoved(int position, int pageIndex);
}
