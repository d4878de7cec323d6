/*
 * Handles a tap on a thumbnail strip item. Filler positions are logged and ignored; otherwise the
 * item's thumbnail image view is found and passed, with the note name and the position as page
 * number, to the pager's listener.
 */
package net.torlelix.note;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.NoteInfo;

class ThumbnailClickListener implements AdapterView.OnItemClickListener {
	final NotePagerAdapter pager;

	private final ThumbnailAdapter adapter;
	private final NoteInfo noteInfo;
	
	ThumbnailClickListener(NotePagerAdapter pager, ThumbnailAdapter adapter, NoteInfo noteInfo) {
		this.pager = pager;
		this.adapter = adapter;
		this.noteInfo = noteInfo;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// fake position 예외처리
		if (adapter.isEmptyItem(position)) {
			FxUtils.logError("fake position");
			return;
		}
		
		View thumb = null;
		// Scans only the direct children for item_thumbnail; if none matches, thumb stays null and
		// the tap is dropped.
		int size = ((ViewGroup)view).getChildCount();
		
		for (int i = 0; i < size; i++) {
			View img = ((ViewGroup)view).getChildAt(i);
			
			if (img.getId() == R.id.item_thumbnail) {
				thumb = img;
				break;
			}
		}
		
		// clickEnabled stays false for the length of the synchronous callback, so a tap delivered
		// to any thumbnail listener of this pager during it is skipped.
		if (thumb != null && pager.clickEnabled) {
			pager.clickEnabled = false;
			pager.listener.onThumbnailClicked(thumb, noteInfo.noteName, position);
			pager.clickEnabled = true;
		}
	}
}
