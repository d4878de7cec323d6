package net.torlelix.note;

/**
 * One note of the list: its folder name, its time stamp and its page count.
 */
class CoverData {
	String name;
	long time;
	int pageCount;

	CoverData(String name, long time, int pageCount) {
		this.name = name;
		this.time = time;
		this.pageCount = pageCount;
	}
}
