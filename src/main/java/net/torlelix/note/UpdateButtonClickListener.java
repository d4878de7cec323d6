/*
 * When the info screen's update button is tapped, opens the URI in the market_uri string resource
 * with an ACTION_VIEW intent.
 */
package net.torlelix.note;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

class UpdateButtonClickListener implements View.OnClickListener {
	final InfoFragment fragment;

	UpdateButtonClickListener(InfoFragment infoFragment) {
		fragment = infoFragment;
	}

	@Override
	public void onClick(View v) {

		Log.i(fragment.tag, "Update Button - onClick()");

		Uri uri = Uri.parse(fragment.getString(R.string.market_uri));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK together with CLEAR_TASK starts the target activity in a fresh task, clearing
		// any existing task for it first.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fragment.startActivity(intent);
	}
}
