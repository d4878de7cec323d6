/*
 * Handles the save prompt shown while the activity finishes. Both buttons set inFinishingState and
 * refresh the options menu. Positive sends message 13 with true and queues a page load with
 * argument 1. Negative deletes the cache directory, then stops, releases and finishes the
 * activity.
 */
package net.torlelix.note;

import android.os.Message;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class ExtraSaveDialogListener implements ConfirmClickListener
{
	final CanvasActivity activity;
	private final ConfirmDialog dialog;
	
	ExtraSaveDialogListener(final CanvasActivity activity, final ConfirmDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onPositive()
	{
		// in Finishing State
		activity.inFinishingState = true;
		
		if (activity.canvasHandler != null)
		{
			Message msg = activity.canvasHandler.obtainMessage(13, 1, 1, Boolean.valueOf(true));
			activity.canvasHandler.sendMessage(msg);
		}
		
		activity.canvasView.queuePageLoad(1);
		activity.invalidateOptionsMenu();
		
		dialog.dismiss();
	}
	
	@Override
	public void onNegative()
	{
		// in Finishing State
		activity.inFinishingState = true;
		activity.invalidateOptionsMenu();
		
		activity.canvasView.deleteCacheDirectory();
		
		dialog.dismiss();
		activity.stopBeforeFinish();
		activity.releaseBeforeFinish();
		activity.finish();
	}
}
