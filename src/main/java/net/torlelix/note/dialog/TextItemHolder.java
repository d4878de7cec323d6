/*
 * Holds the label view of one TextListAdapter row, cached in the row view's tag.
 */
package net.torlelix.note.dialog;

import android.widget.TextView;

public class TextItemHolder {
	final ListDialog dialog;
	
	public TextItemHolder(ListDialog dialog) {
		this.dialog = dialog;
	}
	public TextView label;
}
