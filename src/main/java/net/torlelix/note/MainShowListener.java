/*
 * Show listener for a MainActivity dialog; onShow is empty, so showing the dialog triggers no
 * extra work.
 */
package net.torlelix.note;

import android.content.DialogInterface;

class MainShowListener implements DialogInterface.OnShowListener {
	final MainActivity main;

	MainShowListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}
}
