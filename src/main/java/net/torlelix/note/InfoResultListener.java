/*
 * Receives InfoCheckTask's outcome for InfoFragment. On success it refreshes the update button's
 * visibility and redraws the list; on failure it only logs.
 */
package net.torlelix.note;

import android.util.Log;
import android.widget.BaseAdapter;

class InfoResultListener implements OnInfoResultListener {
	final InfoFragment fragment;

	InfoResultListener(InfoFragment infoFragment) {
		fragment = infoFragment;
	}

	@Override
	public void onInfoResult(boolean isSuccess) {
		Log.d(fragment.tag, "OnInfoResult() - isSuccess: " + isSuccess);

		if (isSuccess) {
			fragment.updateUpdateButton();

			// The cast works because InfoFragment assigns an InfoListAdapter, which extends
			// BaseAdapter.
			if (fragment.adapter != null) {
				((BaseAdapter) fragment.adapter).notifyDataSetChanged();
			}
		}
	}
}
