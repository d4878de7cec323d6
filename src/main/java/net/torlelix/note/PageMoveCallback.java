/*
 * Opens the named note at the given page index when NoteDownloader reports its note action, but
 * only if the fragment's activity is a MainActivity; with any other host the event is just logged.
 */
package net.torlelix.note;

import android.app.Activity;
import android.util.Log;

class PageMoveCallback implements OnNoteActionListener {

	final NoteWebCallback noteWebCallback;
	
	PageMoveCallback(NoteWebCallback noteWebCallback) {
		this.noteWebCallback = noteWebCallback;
	}
	
	@Override
	public void onNoteAction(String noteName, int pageIndex) {

		Log.i(NoteWebFragment.TAG, "onMoveDownloadPage()+");
		ServerConfig.logInfo(NoteWebFragment.TAG, "onMoveDownloadPage(), noteName = " + noteName + ", pageIndex = " + pageIndex);
		Activity activity = noteWebCallback.fragment.getActivity();
		if(activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)activity;
			mainActivity.openDownloadedNote(noteName, pageIndex);
		}
	}
	
}
