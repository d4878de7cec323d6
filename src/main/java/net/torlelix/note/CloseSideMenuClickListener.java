package net.torlelix.note;

import android.view.View;

/**
 * The dim overlay beside the open side menu: a tap closes the menu.
 */
class CloseSideMenuClickListener implements View.OnClickListener {
	final MainActivity main;

	CloseSideMenuClickListener(MainActivity aMain) {
		main = aMain;
	}

	@Override
	public void onClick(View v) {
		if (main.isSideMenuVisible() && !main.isSideMenuAnimating()) {
			main.hideSideMenu();
		}
	}
}
