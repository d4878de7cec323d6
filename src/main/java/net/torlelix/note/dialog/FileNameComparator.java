package net.torlelix.note.dialog;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts the files of a FileListDialog folder by name, ignoring case.
 */
class FileNameComparator implements Comparator {

	final FileListDialog dialog;

	FileNameComparator(FileListDialog dialog) {
		this.dialog = dialog;
	}

	public int compare(Object obj, Object obj1) {
		return ((File)obj).getName().compareToIgnoreCase(((File)obj1).getName());
	}
}
