/*
 * Handles the login prompt shown before an upload. Both buttons close the dialog and unlock the
 * UI. Positive then starts the upload activity for a result with request code 101. It passes the
 * note name, the current page index and whether the note is a downloaded one.
 */
package net.torlelix.note;

import android.content.Intent;
import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class UploadLoginDialogListener implements ConfirmClickListener
{
	final CanvasActivity activity;
	private final ConfirmDialog dialog;
	
	UploadLoginDialogListener(final CanvasActivity activity, final ConfirmDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onPositive()
	{
		dialog.dismiss();
		
		// UI 잠금 해제
		Log.i("CanvasActivity", "UI Unlock - RequestLoginStateForUpload(), OnPositiveClick()");
		// The unlock happens before the new activity starts, so the canvas is already enabled when
		// the user comes back.
		activity.setUiEnabled(true);
		
		Intent intent = new Intent(activity.getApplicationContext(), UploadActivity.class);
		intent.putExtra("noteName", activity.noteName);
		intent.putExtra("notePageIndex", activity.canvasView.getCurrentPageIndex());
		intent.putExtra("isDownloadNote", activity.isDownloadNote());
		
		activity.startActivityForResult(intent, 101);
	}

	@Override
	public void onNegative()
	{
		dialog.dismiss();
		Log.i("CanvasActivity", "UI Unlock - RequestLoginStateForUpload(), OnNegativeClick()");
		activity.setUiEnabled(true);
	}
}
