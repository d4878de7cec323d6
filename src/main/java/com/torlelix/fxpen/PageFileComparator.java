/*
 * Sorts files numerically by the second underscore-separated part of the name, so Page_10 comes
 * after Page_9.
 */
package com.torlelix.fxpen;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the Page_N folders of fxdata by N.
 */
class PageFileComparator implements Comparator<File> {

	final BookController controller;

	PageFileComparator(BookController controller) {
		this.controller = controller;
	}

	@Override
	public int compare(File lhs, File rhs) {
		return Integer.compare(index(lhs), index(rhs));
	}

	private static int index(File file) {
		// Page_12 gives 12; a name lacking that part, or with no number there, throws.
		return Integer.parseInt(file.getName().split("_")[1]);
	}
}
