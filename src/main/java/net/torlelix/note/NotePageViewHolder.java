/*
 * Holds the widgets of one note page; NotePagerAdapter stores it as the page view's tag and reads
 * it back later.
 */
package net.torlelix.note;

import android.widget.ImageView;
import android.widget.TextView;

class NotePageViewHolder {
	final NotePagerAdapter pager;
	
	public TextView title;
	public TextView info;
	public ImageView image;
	public ImageView cover;
	public HorizontalListView thumbnails;
	
	NotePageViewHolder(NotePagerAdapter pager) {
		this.pager = pager;
	}
}
