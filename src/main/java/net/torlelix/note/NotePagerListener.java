/*
 * Callbacks from the note pager to its host: the settings button, a thumbnail pick, and the
 * create-note page.
 */
package net.torlelix.note;

import android.view.View;

import com.torlelix.fxpen.NoteInfo;

public interface NotePagerListener {
	void onNoteSettingClicked(NoteInfo info, int position);
	void onThumbnailClicked(View view, String noteName, int pageNum);
	void onCreateNoteRequested();
}
