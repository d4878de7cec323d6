/*
 * Handles the scale choice dialog. Positive passes the selected value, the image folder path and
 * the fixed argument 7 to the canvas view's export queue, then closes the dialog. Negative closes
 * the dialog and unlocks the UI.
 */
package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.dialog.RadioListDialog;
import net.torlelix.note.dialog.RadioListListener;

// Dialog Button Listener //
class ScaleDialogButtonListener implements RadioListListener
{
	final CanvasActivity activity;
	private final RadioListDialog dialog;
	
	ScaleDialogButtonListener(final CanvasActivity activity, final RadioListDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onPositive()
	{
		final String targetPath = NoteUtils.getPensoulImageFolder(activity.context);

		// The UI stays locked on this path, because only onNegative re-enables it.
		activity.canvasView.queueImageExport(dialog.getSelectedValue(), targetPath, 7);

		dialog.dismiss();
	}

	@Override
	public void onNegative()
	{
		dialog.dismiss();
		Log.i("CanvasActivity", "UI Unlock - ShowScaleDialog(), OnNegativeClick()");
		activity.setUiEnabled(true);
	}
}
