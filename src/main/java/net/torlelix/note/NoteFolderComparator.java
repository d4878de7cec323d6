package net.torlelix.note;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts the "Download Note NN" folders by name, so the last one has the highest number.
 */
class NoteFolderComparator implements Comparator<File> {

	NoteFolderComparator(NoteDownloader downloader) {
	}

	@Override
	public int compare(File f1, File f2) {
		return f1.getName().compareTo(f2.getName());
	}
}
