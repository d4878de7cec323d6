package net.torlelix.note;

import android.util.Log;

import net.torlelix.note.customseekbar.VerticalSeekBar;
import net.torlelix.note.customseekbar.VerticalSeekBarChangeListener;

// History SeekBar Listener //
class VerticalSeekBarListener implements VerticalSeekBarChangeListener
{
	final CanvasActivity activity;
	
	VerticalSeekBarListener(final CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar)
	{
		Log.i("CanvasActivity", "onStartTrackingTouch()");
		// Records the starting position before any preview move.
		activity.canvasView.cancelDelayedMessage(activity.historySeekBar.getProgress());
	}
	
	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progressValue, boolean fromUser)
	{
		Log.i("CanvasActivity", "onProgressChanged(), progress = " + progressValue);
		// Previews only while historySeeking, which is set on touch down. Progress changes made in
		// code are ignored, and fromUser is not checked.
		if (activity.historySeeking)
			activity.canvasView.drawDataToIndex(progressValue, false);
	}
	
	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar)
	{
		Log.i("CanvasActivity", "onStopTrackingTouch()");
		
		// send back data to canvas
		activity.canvasView.drawDataToIndex(activity.historySeekBar.getProgress(), true);
		// Commit first, then clear the flag, so later progress callbacks stop previewing.
		activity.historySeeking = false;
	}
}
