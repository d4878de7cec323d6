/*
 * Applies the progress dialog's queued view updates on the handler's thread, with one case for
 * each message code that CustomProgressDialog posts. Codes it does not know are ignored.
 */
package net.torlelix.note.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ProgressHandler extends Handler
{
	final CustomProgressDialog dialog;
	
	ProgressHandler(final CustomProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100:		// show progress value
				this.dialog.progressValueText.setText(msg.arg1 + "%");
				break;
			case 101:		// show circle progress
				// The isShown checks skip changes that would be redundant. isShown is also false
				// while an ancestor view is hidden.
				if (dialog.circleProgressBar != null && !dialog.circleProgressBar.isShown())
					dialog.circleProgressBar.setVisibility(View.VISIBLE);
				break;
			case 102:		// hide circle progress
				if (dialog.circleProgressBar != null && dialog.circleProgressBar.isShown())
					dialog.circleProgressBar.setVisibility(View.GONE);
				break;
			case 103:		// set button enabled
				boolean enabled = msg.arg1 == 0 ? false : true;
				dialog.button.setEnabled(enabled);
				break;
			case 104:	// update dots text
			{
				// set text
				String text = dialog.baseText;
				// For example, baseText "Saving" with arg1 2 produces "Saving..".
				for (int i = 0; i < msg.arg1; i++)
				{
					text += ".";
				}
				dialog.titleText.setText(text);
				
				// send next message
				Message newMsg = Message.obtain();
				newMsg.what = 104;
				// Once maxDots is reached, the count wraps back to dotIndex. Each pass schedules
				// the next after dotDelay, so the loop runs until what-104 messages are removed.
				if (msg.arg1 >= dialog.maxDots)
				{
					newMsg.arg1 = dialog.dotIndex;
				}	
				else
				{
					newMsg.arg1 = msg.arg1 + 1;
				}
				
				dialog.handler.sendMessageDelayed(newMsg, dialog.dotDelay);
				break;
			}
			case 105:	// reset text
				dialog.titleText.setText(dialog.baseText);
				break;
		}
	}
}
