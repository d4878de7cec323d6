package net.torlelix.note;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// History SeekBar Touch Listener //
class HistoryBarTouchListener implements View.OnTouchListener
{
	final CanvasActivity activity;
	
	HistoryBarTouchListener(final CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				Log.i("CanvasActivity", "UI Lock - mHistoryVerticalSeekBar, ACTION_DOWN");
				// Lock first and set historySeeking, so onProgressChanged previews history while
				// dragging.
				activity.setUiEnabled(false);
				activity.historySeeking = true;
				break;
				
			// A cancelled gesture commits the current position, as onStopTrackingTouch does.
			case MotionEvent.ACTION_CANCEL:
				// send back data to canvas
				activity.canvasView.drawDataToIndex(activity.historySeekBar.getProgress(), true);
				break;
				
			default:
				break;
		}
		
		// False keeps the seek bar's own touch handling.
		return false;
	}
}
