/*
 * Show listener for UpdateAppFragment's dialog; onShow is empty, so showing the dialog triggers
 * nothing here.
 */
package net.torlelix.note;

import android.content.DialogInterface;

class UpdateDialogShowListener implements DialogInterface.OnShowListener {

	final UpdateAppFragment fragment;

	UpdateDialogShowListener (UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}

}
