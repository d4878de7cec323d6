/*
 * Closes an out-of-memory dialog from its positive button. It unlocks the UI only when the stored
 * error code is 101; any other code leaves the UI locked. The negative callback is empty, and a
 * one-button ConfirmDialog never calls it.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class OutOfMemoryDialogListener implements ConfirmClickListener
{
	final CanvasActivity activity;
	private final ConfirmDialog dialog;
	private final int errorCode;
	
	OutOfMemoryDialogListener(final CanvasActivity activity, final ConfirmDialog dialog, final int errorCode)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.errorCode = errorCode;
	}
	
	@Override
	public void onPositive()
	{
		dialog.dismiss();
		
		// UI 잠금 해제
		if (this.errorCode == 101)
		{
			Log.i("CanvasActivity", "UI Unlock - ShowOutOfMemoryError()");
			activity.setUiEnabled(true);
		}
	}

	@Override
	public void onNegative()
	{
		// do nothing
	}
}
