/*
 * Caches an info row's title view for InfoListAdapter's row reuse.
 */
package net.torlelix.note;

import android.widget.TextView;

class InfoViewHolder {
	final InfoFragment fragment;
	TextView titleView;

	InfoViewHolder(InfoFragment infoFragment) {
		fragment = infoFragment;
	}
}
