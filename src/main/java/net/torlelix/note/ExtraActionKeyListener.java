/*
 * Re-enables the activity's UI when the back key reaches the extra-action dialog. It returns
 * false, so the dialog's default back handling still runs. onKey fires for key down and key up, so
 * the unlock can run twice.
 */
package net.torlelix.note;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

class ExtraActionKeyListener implements DialogInterface.OnKeyListener
{
	final CanvasActivity activity;
	
	ExtraActionKeyListener(final CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.i("CanvasActivity", "UI Unlock - ReqeustNeedSaveForExtraAction(), onKey() backkey");
			activity.setUiEnabled(true);
		}
		
		return false;
	}
}
