package net.torlelix.note;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.torlelix.note.dialog.ConfirmDialog;

/**
 * The app's entry. The canvas draws with OpenGL ES 2.0; a device without it gets a notice whose
 * OK closes the app. Otherwise the launch intent, with its data, goes on to MainActivity.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (am.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
			Log.e("LauncherActivity", "OpenGL ES 2.0 is not supported");
			ConfirmDialog dialog = new ConfirmDialog(this, 1);
			dialog.setDialogTitle(getString(R.string.dialog_alert_title));
			dialog.setMessage(getString(R.string.launcher_not_supported));
			dialog.setPositiveText(getString(R.string.ok));
			dialog.setButtonListener(new LauncherDialogListener(this, dialog));
			dialog.setOnKeyListener(new LauncherKeyListener(this));
			dialog.show();
		} else {
			Intent intent = new Intent(getIntent());
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
