/*
 * Unlocks the activity's UI on back key presses in the upload-unavailable dialog. It returns
 * false, so the dialog's own back handling still applies. Key down and key up each run the unlock.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class UploadUnavailableKeyListener implements DialogInterface.OnKeyListener
{
	final CanvasActivity activity;
	
	UploadUnavailableKeyListener(final CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("CanvasActivity", "UI Unlock - ShowUploadNotAvailableError(), onKey() back key");
			activity.setUiEnabled(true);
		}
		return false;
	}
}
