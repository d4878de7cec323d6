/*
 * Start button handler: it launches a new ExternalNoteCopyTask and stores it on the fragment, but
 * only logs while the stored task is unfinished, so repeated taps do not start a second copy.
 */
package net.torlelix.note;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

class UpdateStartClickListener implements View.OnClickListener {

	final UpdateAppFragment fragment;

	UpdateStartClickListener(UpdateAppFragment f) {
		this.fragment = f;
	}

	@Override
	public void onClick(View v) {
		if (fragment.copyTask != null
				&& (fragment.copyTask.getStatus() != AsyncTask.Status.FINISHED)) {
			Log.d("UpdateAppFragment", "mExternalNoteCopyTask is running");
		} else {
			fragment.copyTask = new ExternalNoteCopyTask(fragment,
					fragment.getActivity());
			fragment.copyTask.execute();
		}
	}
}
