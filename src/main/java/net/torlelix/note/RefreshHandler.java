/*
 * Defers a thumbnail strip refresh: any message to this handler turns on thumbnail loading in the
 * adapter and notifies it, whatever the message holds.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final NotePagerAdapter pager;
	
	private final ThumbnailAdapter adapter;
	
	RefreshHandler(NotePagerAdapter pager, ThumbnailAdapter adapter) {
		super();
		this.pager = pager;
		this.adapter = adapter;
	}
	
	@Override
	public void handleMessage(Message msg) {
		adapter.setLoadThumbnails(true);
		adapter.notifyDataSetChanged();
	}
}
