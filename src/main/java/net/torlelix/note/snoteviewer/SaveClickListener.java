/*
 * Saves the page currently shown in the pager as a PNG, sends its path back as the data of a
 * RESULT_OK intent, and finishes the activity. If the note has no pages, it returns
 * RESULT_CANCELED instead.
 */
package net.torlelix.note.snoteviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

class SaveClickListener implements View.OnClickListener
{
	final SNoteActivity activity;

	SaveClickListener(SNoteActivity snoteActivity)
	{
		activity = snoteActivity;
	}

	@Override
	public void onClick(View v)
	{
		Log.e(SNoteActivity.TAG, "[c] outputFilePath: " + activity.outputFilePath + activity.viewPager.getCurrentItem());
		if (activity.bitmaps.size() > 0)
		{
			Bitmap bitmap = activity.bitmaps.get(activity.viewPager.getCurrentItem());
			if (bitmap == null)
			{
				// A page that is not loaded yet, or that has been recycled, makes the click do
				// nothing, and the activity stays open.
				return;
			}

			Date timeNow = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
			// "MMddHHmmss" gives ten digits: month, day, hour, minute and second.
			String now = dateFormat.format(timeNow);
			
			// For page 2 this gives the prefix, then "2_", then the ten digits, then ".png".
			String outputFile = activity.outputFilePath + activity.viewPager.getCurrentItem() + "_" + now + ".png";

			activity.saveBitmap(outputFile, bitmap);
			
			Intent intent = new Intent();
			intent.setData(Uri.parse(outputFile));
			activity.setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			Log.e(SNoteActivity.TAG, "[c] onClick: SNoteBitmapList.size() == 0");
			Intent intent = new Intent();
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}
		
		activity.finish();
	}
}
