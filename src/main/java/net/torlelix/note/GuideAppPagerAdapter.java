/*
 * Supplies the pages of the guide FXViewPager from a list of GuidePage entries. Each page inflates
 * either a tutorial layout, or a guide layout whose title and detail text are filled in. The page
 * image is decoded off the UI thread by a GuideImageLoadTask. Because getItemPosition returns
 * POSITION_NONE, the pager recreates every page whenever the data set changes.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuideAppPagerAdapter extends PagerAdapter {
	private final String tag = "GuideAppPagerAdapter";
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<GuidePage> pages;

	public GuideAppPagerAdapter(Context ctx, ArrayList<GuidePage> pageData) {
		context = ctx;
		pages = pageData;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the inflated view itself, so identity comes down to equality of
		// views.
		return view.equals((View) object);
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup parent, int position) {
		View pageLayout;
		GuidePage page = pages.get(position);
		
		// Tutorial pages set no text. Both layouts must contain img_note_image, which is looked up
		// for every page.
		if (page.isTutorial == true) {
			pageLayout = inflater.inflate(R.layout.layout_tutorial_pager, null, false);
		} else { 
			pageLayout = inflater.inflate(R.layout.layout_guide_pager, null, false);
			TextView desc1 = (TextView) pageLayout.findViewById(R.id.guide_title);
			TextView desc2 = (TextView) pageLayout.findViewById(R.id.guide_details);
			desc1.setText(page.titleResId);
			desc2.setText(page.detailResId);
		}
		
		ImageView image = (ImageView) pageLayout.findViewById(R.id.img_note_image);
		GuideImageLoadTask loadTask = new GuideImageLoadTask(this, context, image, page.imageResId);
		// The thread-pool executor lets several page images decode at the same time, rather than
		// on AsyncTask's default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// A page added while the pager already has children starts at 0.3 alpha; the first page
		// added stays fully opaque.
		if (parent.getChildCount() != 0) {
			pageLayout.setAlpha(0.3f);
		}

		((FXViewPager) parent).addView(pageLayout);

		return pageLayout;
	}

	@Override
	public void destroyItem(ViewGroup parent, int position, Object object) {
		((FXViewPager) parent).removeView((View) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}
}
