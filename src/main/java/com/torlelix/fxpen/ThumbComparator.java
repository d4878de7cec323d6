/*
 * Sorts files numerically by the part of the name before the first underscore, so
 * 10_page_thumbnail.png comes after 9_page_thumbnail.png.
 */
package com.torlelix.fxpen;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the N_page_thumbnail.png files by N.
 */
class ThumbComparator implements Comparator<File> {

	final BookController controller;

	ThumbComparator(BookController controller) {
		this.controller = controller;
	}

	@Override
	public int compare(File lhs, File rhs) {
		return Integer.compare(index(lhs), index(rhs));
	}

	private static int index(File file) {
		// 12_page_thumbnail.png gives 12; text that is not a number before the first underscore
		// throws.
		return Integer.parseInt(file.getName().split("_")[0]);
	}
}
