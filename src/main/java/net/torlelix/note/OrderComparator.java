package net.torlelix.note;

import java.util.Comparator;

/**
 * Cover 데이터를 순서별로 정렬하기 위한 클래스
 */
class OrderComparator implements Comparator {

	/**
	 * generates comparator to use when sorting covers.
	 */
	OrderComparator() {
	}

	public int compare(Object obj, Object obj1) {
		return compareOrder((ViewItem)obj, (ViewItem)obj1);
	}

	public int compareOrder( ViewItem item1, ViewItem item2 ) {
		return item1.index - item2.index;
	}
	
}
