package net.torlelix.note;

import java.util.Comparator;

/**
 * 커버 데이터를 정렬하기 위한 클래스
 */
class UserCoverComparator implements Comparator {
	
	final CoverDataManager mnger;
	
	/**
	 * generates comparator to use when sorting covers.
	 */
	UserCoverComparator(CoverDataManager covermanager) {
		mnger = covermanager;
	}

	public int compare(Object obj, Object obj1) {
		return compareTime((CoverData)obj, (CoverData)obj1);
	}

	/**
	 * compares covers by time. older comes before. same => 0 newer => 1
	 */
	public int compareTime( CoverData cover1, CoverData cover2 ) {
		  if ( cover1.time == cover2.time ){
			  return 0;
		  }else if ( cover1.time > cover2.time ){
			  return 1;
		  }else{
			  return -1;
		  }
	}
}
