/*
 * Ends the viewer with RESULT_CANCELED when its view is clicked. The Intent sent back is empty, so
 * the caller gets no file.
 */
package net.torlelix.note.snoteviewer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class CancelClickListener implements View.OnClickListener
{
	final SNoteActivity activity;

	CancelClickListener(SNoteActivity snoteActivity)
	{
		activity = snoteActivity;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}
}
