/*
 * Unlocks the activity's UI when the back key is pressed on the scale dialog. Returning false
 * leaves the default back handling in place. The callback runs on both key down and key up.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class ScaleDialogKeyListener implements DialogInterface.OnKeyListener
{
	final CanvasActivity activity;
	
	ScaleDialogKeyListener(final CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("CanvasActivity", "UI Unlock - ShowScaleDialog(), onKey() backkey");
			activity.setUiEnabled(true);
		}
		
		return false;
	}
}
