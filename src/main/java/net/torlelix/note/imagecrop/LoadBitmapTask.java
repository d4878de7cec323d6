/*
 * Decodes in two passes over the same URI: the first reads only the dimensions, the second the
 * pixels at a power-of-two sample size. doInBackground leaves the rotation in a field, and
 * onPostExecute, which AsyncTask runs on the main thread afterwards, reads it.
 */
package net.torlelix.note.imagecrop;

import java.io.IOException;
import java.io.InputStream;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Decodes the source image off the main thread, down-sampled to about the screen size, reads its
 * EXIF rotation and hands both to CropActivity.onBitmapLoaded (a null bitmap when it can't be
 * decoded).
 */
class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
    private final CropActivity activity;
    private final int size;
    private int rotation = 0;

    LoadBitmapTask(CropActivity activity) {
        this.activity = activity;
        // The target size is read once, here, on the thread that creates the task.
        this.size = activity.getScreenSize();
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri = params[0];
        ContentResolver resolver = activity.getContentResolver();
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            opts.inSampleSize = 1;
            // Halves until the longer side fits. For size 1080 and a 4000 x 3000 image, 4000 and
            // 2000 are too big and 1000 fits, so inSampleSize is 4. Bounds that are not positive
            // skip the loop and leave 1.
            while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > size) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            Bitmap bitmap;
            // A new stream is opened because the bounds pass used up and closed the first one.
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            String path = CropActivity.getPathFromUri(activity, uri);
            if (bitmap != null && path != null) {
                int degrees = activity.exifToDegrees(new ExifInterface(path)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                // Without a path or a bitmap the rotation stays 0, and negative degrees are also
                // taken as 0.
                rotation = Math.max(degrees, 0);
            }
            return bitmap;
        } catch (IOException e) {
            // The EXIF read is inside this try, so an IOException there drops a bitmap that was
            // already decoded.
            Log.e("LoadBitmapTask", "cannot load " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        activity.onBitmapLoaded(bitmap, null, rotation, size);
    }
}
