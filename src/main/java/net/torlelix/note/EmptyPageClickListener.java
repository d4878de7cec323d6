/*
 * Forwards a tap on the empty page's create button to the adapter's listener as a request for a
 * new note.
 */
package net.torlelix.note;

import android.view.View;

class EmptyPageClickListener implements View.OnClickListener {
	final NotePagerAdapter pager;

	EmptyPageClickListener(NotePagerAdapter pager) {
		this.pager = pager;
	}
	
	@Override
	public void onClick(View v) {
		pager.listener.onCreateNoteRequested();
	}
}
