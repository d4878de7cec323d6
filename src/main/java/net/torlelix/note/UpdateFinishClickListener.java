/*
 * OK button handler for the low-space case; it closes the activity hosting the update fragment.
 */
package net.torlelix.note;

import android.view.View;

class UpdateFinishClickListener implements View.OnClickListener {

	final UpdateAppFragment fragment;

	UpdateFinishClickListener(UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.getActivity().finish();
	}
}
