/*
 * Loads one page thumbnail for ThumbnailAdapter: the file named in the adapter's path list is
 * decoded on a background thread, and the result is set on the cell's ImageView on the UI thread
 * at full opacity.
 */
package net.torlelix.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a discarded cell view alive; if the view has
     * been collected, the bitmap is not shown and an error is logged.
     */
    private final WeakReference<ImageView> imageRef;
    private final String path;
    final ThumbnailAdapter adapter;

    public ThumbnailLoadTask(ThumbnailAdapter adapter, ImageView view, int position) {
        this.adapter = adapter;
        this.path = adapter.paths.get(position);
        this.imageRef = new WeakReference<ImageView>(view);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        showBitmap(bitmap);
    }

    protected Bitmap decodeBitmap(Void... params) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
        final ImageView imageView = imageRef.get();

        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setAlpha(1.0f);
        } else {
            Log.e("UpdateThumbnailTask", "ERROR[onPostExecute] :: bitmap or imageView is null");
        }
    }
}
