package com.torlelix.fxpen;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the N_info.page files by N; the note folder's other entries go first.
 */
class InfoComparator implements Comparator<File> {

	final BookController controller;

	InfoComparator(BookController controller) {
		this.controller = controller;
	}

	@Override
	public int compare(File lhs, File rhs) {
		return Integer.compare(index(lhs), index(rhs));
	}

	private static int index(File file) {
		String name = file.getName();
		return name.contains("info.page") ? Integer.parseInt(name.split("_")[0]) : -1;
	}
}
