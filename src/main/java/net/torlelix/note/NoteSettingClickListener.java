/*
 * Reports a tap on a page's settings button to the adapter's listener, with that page's NoteInfo
 * and the position captured when the page was built.
 */
package net.torlelix.note;

import android.view.View;

import com.torlelix.fxpen.NoteInfo;

class NoteSettingClickListener implements View.OnClickListener {
	final NotePagerAdapter pager;
	
	private final NoteInfo noteInfo;
	private final int position;
	
	NoteSettingClickListener(NotePagerAdapter pager, NoteInfo noteInfo, int position) {
		this.pager = pager;
		this.noteInfo = noteInfo;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		pager.listener.onNoteSettingClicked(noteInfo, position);
	}
}
