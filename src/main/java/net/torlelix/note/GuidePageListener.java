/*
 * Keeps the indicator in step with the pager and enables the start button only while the last page
 * of guideItems is selected; scroll callbacks do nothing.
 */
package net.torlelix.note;

import android.util.Log;

class GuidePageListener implements OnPageChangeListener {
	
	final GuideFragment guideFragment;
	
	GuidePageListener(GuideFragment guideFragment) {
		super();
		this.guideFragment = guideFragment;
	}

	@Override
	public void onPageSelected(int position) {
		Log.e(GuideFragment.TAG, "[c] onPageSelected()+ " + position);
		guideFragment.selectIndicator(position);
		
		// With 8 pages only position 7 enables the button; moving back disables it.
		if(position == guideFragment.guideItems.size()-1) {
			guideFragment.startButton.setEnabled(true);
		} else {
			guideFragment.startButton.setEnabled(false);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
