package com.torlelix.fxpen;

/**
 * Orders the scaled N_page_thumbnail.png files by N, as ThumbComparator orders the others.
 */
class ScaleComparator extends ThumbComparator {

	ScaleComparator(BookController controller) {
		super(controller);
	}
}
