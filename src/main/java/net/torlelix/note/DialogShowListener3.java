package net.torlelix.note;

import android.content.DialogInterface;

class DialogShowListener3 implements DialogInterface.OnShowListener {

	final UpdateAppFragment fragment;

	DialogShowListener3 (UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}

}
