/*
 * Closes the upload-unavailable notice from its positive button and unlocks the activity's UI. The
 * negative callback does nothing, and a one-button ConfirmDialog never invokes it.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class UploadUnavailableDialogListener implements ConfirmClickListener
{
	final CanvasActivity activity;
	private final ConfirmDialog dialog;
	
	UploadUnavailableDialogListener(final CanvasActivity activity, final ConfirmDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onPositive()
	{
		dialog.dismiss();
		// UI Unlock (see ShowUploadNotAvailableError())
		Log.i("CanvasActivity", "UI Unlock - ShowUploadNotAvailableError(), OnPositiveClick()");
		activity.setUiEnabled(true);
	}

	@Override
	public void onNegative()
	{
		// do nothing
	}
}
