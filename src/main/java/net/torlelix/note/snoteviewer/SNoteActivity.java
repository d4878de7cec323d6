/*
 * Shows the pages of a note file, one per page of a view pager, and returns one page as a PNG to
 * the caller. onCreate reads the file path from the intent's data and the output prefix from an
 * extra, wires the buttons, starts the decoder, opens the note and builds the pager. The decoder,
 * the pager and the per-page bitmap list are package-visible because the listeners, the adapter
 * and CloseTask all use them. onDestroy hands the closing of the decoder to a background task.
 */
package net.torlelix.note.snoteviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.torlelix.note.FXViewPager;
import net.torlelix.note.R;
import net.torlelix.note.SNoteManager;

public class SNoteActivity extends Activity 
{
	static final String TAG = SNoteActivity.class.getSimpleName();
			
	/**
	 * Stays null when the intent has no data Uri.
	 */
	private String filePath;
	private Context context;
	private NotePagerAdapter pagerAdapter;
	private int pageCount = 0;

	FXViewPager viewPager;	
	/**
	 * Set to null by CloseTask once the note is closed.
	 */
	SNoteManager decoder;
	ArrayList<Bitmap> bitmaps;
	
	/**
	 * Prefix that SaveClickListener extends with the page index and a timestamp.
	 */
	String outputFilePath;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snote);
		context = this;

		TextView titleText = (TextView) findViewById(R.id.snote_title);
		
		Uri uri = getIntent().getData();
		if (uri != null)
		{
			filePath = uri.getPath();
			// The title is the text after the last separator, so "/notes/a.spd" shows "a.spd".
			titleText.setText(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
			Log.e(TAG, "[c] onCreate() - " + filePath);
		}
		
		outputFilePath = getIntent().getStringExtra("KEY_SNOTE_OUTPUT_FILE");

		// button save
		Button save_btn = (Button)findViewById(R.id.saved);
		save_btn.setOnClickListener(new SaveClickListener(this));
		
		// button cancel
		Button cancel_btn = (Button)findViewById(R.id.cancel);
		cancel_btn.setOnClickListener(new CancelClickListener(this));
		
		decoder = new SNoteManager(context);
		// On failure the activity finishes before any note is opened, and the return skips the
		// pager setup. The decoder field stays set, so onDestroy still runs CloseTask on it.
		if (decoder.initializeSPen() == false)
		{
			FxUtils.logError("SNote Initialize fail!.");
			setResult(RESULT_CANCELED, (new Intent()));
			finish();
			return;
		}
		
		decoder.openNote(filePath);
		pageCount = decoder.getPageCount(); 

		viewPager = (FXViewPager) findViewById(R.id.snote_view_pager);
		bitmaps = new ArrayList<Bitmap>();
		// One null slot per page lets the page callbacks and the adapter read and write slots by
		// page index without growing the list.
		for (int i = 0; i < pageCount; i++)
		{
			bitmaps.add(null);
		}
				
		// Must come after the decoder is created, because the adapter's constructor reads it
		// through getDecoder.
		pagerAdapter = new NotePagerAdapter(this, bitmaps, pageCount);
		
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(50);
		viewPager.setClipToPadding(false);
		// Side padding of 150 with clipping turned off leaves part of each neighbouring page
		// visible, and the margin puts a 50-pixel gap between pages.
		viewPager.setPadding(150, 0, 150, 0);
		viewPager.setAlphaRange(0.3f, 1.0f);
		viewPager.setAlphaAnimation(true);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The close runs as an AsyncTask, so onDestroy returns without waiting for it.
		new CloseTask(this).execute();
	}

	public SNoteManager getDecoder()
	{
		return decoder;
	}
	
	/**
	 * Writes the bitmap to drawingPath as a PNG. It creates any missing parent folders and first
	 * deletes a file already at that path. Failures are only printed, and the path is returned
	 * even if nothing was written.
	 */
	final String saveBitmap(String drawingPath, Bitmap bitmap) 
	{
		File f = new File(drawingPath);
		String strigFolder = f.getParent();

		Log.e(TAG, "[c] CreateTempBitmapFile: " + strigFolder);
		if (!StorageManager.directoryExists(strigFolder))
		{
			File folder = new File(strigFolder);
			folder.mkdirs();
		}

		if (StorageManager.fileExists(drawingPath))
		{
			File file = new File(drawingPath);
			file.delete();
		}

		FileOutputStream fileOutputStream = null;
		
		try
		{
			fileOutputStream = new FileOutputStream(drawingPath);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed in finally, so it is released even when compress or flush
			// throws.
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return drawingPath;
	}
}
