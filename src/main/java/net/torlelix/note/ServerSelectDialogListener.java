/*
 * Applies a choice from the debug server dialog. A new entry clears the cached user image and the
 * shared info result, stores the new mode, rechecks server info, downloads the thumbnail again,
 * switches to tab 3 and hides the side menu. The dialog is dismissed in every case.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class ServerSelectDialogListener implements DialogInterface.OnClickListener {
	final MainMenuListener menuListener;
	private final int selectedIndex;
	private final Context context;

	ServerSelectDialogListener(MainMenuListener mml, int index, Context c) {
		menuListener = mml;
		selectedIndex = index;
		context = c;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped index, compared with the mode read when the dialog opened; picking
		// that same entry changes nothing.
		if (selectedIndex != which) {
			/* reset UserImage */
			MainActivity.setUserImageBitmap(null);

			/* reset static InfoResult */
			InfoCheckTask.reset();

			ServerConfig.setDebugMode(context, which);

			menuListener.main.checkServerInfo();

			// The thumbnail URL comes from LoginStatePreference and is null when none is stored.
			SharedPreferences pref = menuListener.main.getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE);
			String thumbnailUrl = pref.getString(NoteUtils.thumbnailUrlKey, null);
			UserImageDownloadTask imageDownloadTask = new UserImageDownloadTask(thumbnailUrl);
			imageDownloadTask.execute(new Void[0]);

			MainActivity.navigateToTab(menuListener.main, 3);
			menuListener.main.hideSideMenu();
		}
		dialog.dismiss();
	}
}
