/*
 * Handles the buttons of a confirm dialog shown before an extra action runs. Positive posts a
 * message to the canvas handler, if there is one, and queues a page load for the stored action id.
 * Negative closes the dialog and unlocks the UI.
 */
package net.torlelix.note;

import android.os.Message;
import android.util.Log;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class ExtraActionDialogListener implements ConfirmClickListener
{
	final CanvasActivity activity;
	private final int actionId;
	private final ConfirmDialog dialog;
	
	ExtraActionDialogListener(final CanvasActivity activity, final int actionId, final ConfirmDialog dialog)
	{
		this.activity = activity;
		this.actionId = actionId;
		this.dialog = dialog;
	}
	
	@Override
	public void onPositive()
	{
		if (activity.canvasHandler != null)
		{
			// The message has what 13 and both args set to 1. The payload here is false, whereas
			// the save listener sends true.
			Message msg = activity.canvasHandler.obtainMessage(13, 1, 1, Boolean.valueOf(false));
			activity.canvasHandler.sendMessage(msg);
		}
		
		activity.canvasView.queuePageLoad(actionId);
		dialog.dismiss();
	}

	@Override
	public void onNegative()
	{
		dialog.dismiss();
		Log.i("CanvasActivity", "UI Unlock - ReqeustNeedSaveForExtraAction(), OnNegativeClick()");
		activity.setUiEnabled(true);
	}
}
