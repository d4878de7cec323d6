/*
 * Posted when a pager scroll ends: sets the pager's scroll state to 0, then calls its
 * scroll-completed hook, in that order.
 */
package net.torlelix.note;

import android.util.Log;

// 스크롤이 끝날 때 실행되는 Runnable 입니다.
class EndScrollRunnable implements Runnable {

	final FXViewPager pager;
	
	EndScrollRunnable(FXViewPager fxviewpager)
	{
		super();
		pager = fxviewpager;
	}

	public void run() {
		Log.e( "ViewPager", "[c] mEndScrollRunnable run()+" );
		pager.setScrollState(0);
		pager.onScrollCompleted();
	}
}
