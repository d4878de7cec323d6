package net.torlelix.note;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the download note folders by name, so "Download Note 01" comes before "Download Note 02"
 * and the last folder is the newest note.
 */
class NoteFolderComparator implements Comparator<File> {
	final NoteDownloader downloader;

	NoteFolderComparator(NoteDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public int compare(File lhs, File rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
