/*
 * Builds one page view per note page for the view pager. instantiateItem inflates a page, labels
 * it, and asks the decoder to load that page through a PageLoadCallback; the task it gets back is
 * kept in the view's tag. destroyItem cancels that task, removes the view, recycles the page's
 * bitmap and clears its slot. The bitmap list is shared with the activity and the callbacks and is
 * indexed by page number.
 */
package net.torlelix.note.snoteviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.torlelix.note.FXViewPager;
import net.torlelix.note.R;
import net.torlelix.note.SNoteManager;

public class NotePagerAdapter extends PagerAdapter 
{
	private final String TAG = "NotePagerAdapter";
	
	private Context context;
	private LayoutInflater inflater;
	private int pageCount = 0;
	private SNoteManager decoder;
	
	/**
	 * Holds one slot per page. A slot is null until its page loads and goes back to null once its
	 * view is destroyed.
	 */
	ArrayList<Bitmap> bitmaps;
	private boolean active = true;

	public NotePagerAdapter(Context c, ArrayList<Bitmap> listBitmap, int pageCount)
	{
		context = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmaps = listBitmap;
		this.pageCount = pageCount;
		// The context must be an SNoteActivity, otherwise this cast throws ClassCastException. The
		// decoder has to exist already when the adapter is built.
		decoder = ((SNoteActivity)context).getDecoder();
	}

	@Override
	public int getCount()
	{
		return this.pageCount;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1)
	{
		return arg0.equals((View) arg1);
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View v = inflater.inflate(R.layout.layout_snote_pager, null, false);
		ImageView img = (ImageView)v.findViewById(R.id.img_note_image);
		
		ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.snote_loading);
		
		TextView pageText = (TextView)v.findViewById(R.id.page_text);
		// Page numbers start at 1 on screen, so position 0 of 5 pages reads "1 / 5".
		pageText.setText((position + 1) + " / " + this.pageCount);
	
		PageLoadCallback listener = new PageLoadCallback(this, progressBar, img);
		// destroyItem casts this tag to AsyncTask, so the value from loadPage must be one.
		v.setTag(decoder.loadPage(position, listener));
		
		// Every page added after the first starts dimmed to 0.3, the lower end of the alpha range
		// the activity gives the pager.
		if(container.getChildCount() != 0)
		{
			v.setAlpha(0.3f);	
		}
		
		((FXViewPager) container).addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		AsyncTask thread = (AsyncTask)((View) object).getTag();
		if(!thread.isCancelled())
		{
			Log.e(TAG, "[c] destroyItem()+ thread cancel!");
			// Passing true also interrupts the load if it is already running.
			thread.cancel(true);
		}
		((FXViewPager) container).removeView((View) object);
		
		Bitmap oldBitmap = bitmaps.get(position);
		if (oldBitmap != null && !oldBitmap.isRecycled())
		{
			// Recycling frees the pixel memory once the page leaves the pager. The slot is then
			// set to null, so the save button treats the page as not loaded.
			oldBitmap.recycle();
		}
		bitmaps.set(position, null);
	}

	@Override
    public int getItemPosition(Object object)
	{
        // POSITION_NONE makes the pager rebuild every page after a data change instead of keeping
        // the old views.
        return POSITION_NONE;
    }
}
