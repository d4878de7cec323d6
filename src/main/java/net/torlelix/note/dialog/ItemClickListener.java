/*
 * Receives a clicked row's view and its index from TextListAdapter.
 */
package net.torlelix.note.dialog;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, int position);
}
