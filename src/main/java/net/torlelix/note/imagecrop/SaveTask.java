/*
 * The constructor runs on the main thread and takes everything it needs: the view's bitmap, copies
 * of the crop and photo rectangles, the rotation, and the output URI, format and size.
 * doInBackground then works only from these fields, and onPostExecute passes the outcome to
 * CropActivity.deliverResult with an intent whose data is the output URI.
 */
package net.torlelix.note.imagecrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Static-rect save: writes the crop shown in cropView at the requested output size to the output
 * URI, then returns that URI.
 */
class SaveTask extends AsyncTask<Void, Void, Boolean> {
    private final CropActivity activity;
    private final Bitmap bitmap;
    private final RectF crop;
    private final RectF photo;
    private final int rotation;
    private final Uri outputUri;
    private final String format;
    private final int outputWidth;
    private final int outputHeight;

    SaveTask(CropActivity activity) {
        this.activity = activity;
        bitmap = activity.cropView.getBitmap();
        crop = activity.cropView.getCrop();
        photo = activity.cropView.getPhoto();
        rotation = activity.cropView.getImageRotation();
        outputUri = activity.options.getOutputUri();
        format = activity.options.getOutputFormat();
        outputWidth = activity.outputWidth;
        outputHeight = activity.outputHeight;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // getCrop and getPhoto return null exactly when the bitmap is null, so this check covers
        // them as well.
        if (bitmap == null || outputUri == null) {
            return false;
        }
        Bitmap out = CropTask.cropOutput(bitmap, crop, photo, rotation, outputWidth, outputHeight);
        // A failed crop or a failed write both give false, and the URI is delivered either way.
        return out != null && CropTask.save(out, outputUri, format);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        CropActivity.deliverResult(activity, ok, new Intent().setData(outputUri));
    }
}
