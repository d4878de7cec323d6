/*
 * Holds the label view of one FileListAdapter row, cached in the row view's tag.
 */
package net.torlelix.note.dialog;

import android.widget.TextView;

public class FileItemHolder {
	final FileListDialog dialog;

	public FileItemHolder(FileListDialog dialog) {
		this.dialog = dialog;
	}

	public TextView label;
}
