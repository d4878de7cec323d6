/*
 * Receives InfoCheckTask results for MainActivity. It shows the update dialog only when the check
 * succeeded and the shared InfoResult reports a newer server version.
 */
package net.torlelix.note;

import android.util.Log;

class MainInfoListener implements OnInfoResultListener {
	final MainActivity main;

	MainInfoListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public void onInfoResult(boolean isSuccess) {
		Log.d("MainActivity", "OnInfoResult() - isSuccess: " + isSuccess);

		if (isSuccess) {
			// application update
			if (InfoCheckTask.getInfo().hasUpdate) {
				main.showAppVersionCheckDialog();
			}
		}
	}
}
