/*
 * Tied to one pager page. When that page's bitmap arrives, it stores the bitmap in the adapter's
 * shared list under the page number, hides the loading spinner and shows the image.
 */
package net.torlelix.note.snoteviewer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.torlelix.note.PageLoadListener;

class PageLoadCallback implements PageLoadListener
{
	final NotePagerAdapter adapter;

	private final ProgressBar progressBar;
	private final ImageView imageView;

	PageLoadCallback(NotePagerAdapter notePagerAdapter, ProgressBar progressBar, ImageView imageView)
	{
		adapter = notePagerAdapter;

		this.progressBar = progressBar;
		this.imageView = imageView;
	}

	@Override
	public void onPageLoaded(final int page, final Bitmap bitmap)
	{
		// The slot must already exist. The activity fills the list with one null per page, so set
		// stays in range for every page the decoder loads.
		adapter.bitmaps.set(page, bitmap);

		progressBar.setVisibility(View.GONE);
		
		imageView.setImageBitmap(bitmap);
	}	
}
