/*
 * Decodes a drawable resource into a Bitmap in the background, then sets it on an ImageView on the
 * UI thread. The view is held only weakly, so a pending task does not keep a discarded page's view
 * alive. Nothing is set if the view has been collected or decoding produced null.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class GuideImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
	final GuideAppPagerAdapter adapter;
	private Resources resources;
	private int resId;
	
	private final WeakReference<ImageView> imageViewRef;

	public GuideImageLoadTask(GuideAppPagerAdapter guideAdapter, Context context, ImageView view, int resId){
		this.adapter = guideAdapter;
		this.resId = resId;
		this.resources = context.getResources();
		imageViewRef = new WeakReference<ImageView>(view);
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		return decodeBitmap(arg0);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}

	protected Bitmap decodeBitmap(Void... arg0) {
		// BitmapFactory returns null when the resource cannot be decoded; showBitmap then leaves
		// the view unchanged.
		return BitmapFactory.decodeResource(this.resources, resId);
	}
	
	protected void showBitmap(Bitmap bitmap) {
		ImageView image = imageViewRef.get();
		if (bitmap != null) {
			if (image != null) {
				image.setImageBitmap(bitmap);
			}
		}
	}
}
