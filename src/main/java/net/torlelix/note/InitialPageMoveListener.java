package net.torlelix.note;

/**
 * After the list's first move, scrolls the page's thumbnail strip to the note page asked for.
 */
class InitialPageMoveListener implements PageMoveListener {
	final NoteListFragment fragment;

	InitialPageMoveListener(NoteListFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public void onPageMoved(int position, int pageIndex) {
		fragment.pagerAdapter.selectThumbnail(position, pageIndex);
	}
}
