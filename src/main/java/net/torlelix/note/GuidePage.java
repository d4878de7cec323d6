/*
 * Holds one guide page's resource ids and whether it is a tutorial page.
 */
package net.torlelix.note;

class GuidePage {
	final GuideFragment fragment;
	int titleResId;
	int detailResId;
	int imageResId;
	boolean isTutorial;
	
	GuidePage(GuideFragment guideFragment) {
		fragment = guideFragment;
	}
}
