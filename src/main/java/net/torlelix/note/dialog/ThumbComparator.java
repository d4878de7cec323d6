package net.torlelix.note.dialog;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts the files of a FileListDialog folder by name, ignoring case.
 */
class ThumbComparator implements Comparator {

	final FileListDialog dialog;

	ThumbComparator(FileListDialog dialog) {
		this.dialog = dialog;
	}

	public int compare(Object obj, Object obj1) {
		return ((File)obj).getName().compareToIgnoreCase(((File)obj1).getName());
	}
}
