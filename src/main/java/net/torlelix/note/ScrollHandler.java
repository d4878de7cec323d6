/*
 * Steps a pager's scroll toward its scrollTarget once per message, re-posting an empty message
 * until the pager's scroller reports finished.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;

class ScrollHandler extends Handler {
	
	final FXViewPager pager;
	
	ScrollHandler(FXViewPager fxviewpager) {
		super();
		pager = fxviewpager;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		pager.scrollStep(pager.scrollTarget);
	    
		// 스크롤이 끝날 때까지 반복한다.
		if (!pager.scroller.isFinished()) {            
			sendEmptyMessage(0);
		}
	}
}
