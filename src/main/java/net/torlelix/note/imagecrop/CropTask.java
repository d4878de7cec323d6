package net.torlelix.note.imagecrop;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Crops, rotates and scales the loaded bitmap off the main thread, then hands it on as the flags
 * ask: 4 writes it to saveUri, 1 sets it as the wallpaper, 2 returns it in the "data" extra.
 */
class CropTask extends AsyncTask<Bitmap, Void, Boolean> {
    private final CropActivity activity;
    private final Uri saveUri;
    private final String format;
    private final int flags;
    private final RectF crop;
    private final RectF photo;
    private final int rotation;
    private final int outputWidth;
    private final int outputHeight;
    private final Intent result = new Intent();

    CropTask(CropActivity activity, Uri sourceUri, Uri saveUri, String format, int flags, RectF crop,
            RectF photo, RectF initialRect, int rotation, int outputWidth, int outputHeight) {
        this.activity = activity;
        this.saveUri = saveUri;
        this.format = format;
        this.flags = flags;
        this.crop = crop;
        this.photo = photo;
        this.rotation = rotation;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    @Override
    protected Boolean doInBackground(Bitmap... params) {
        Bitmap out = cropOutput(params[0], crop, photo, rotation, outputWidth, outputHeight);
        boolean ok = out != null;
        if (ok && (flags & 4) != 0) {
            ok = save(out, saveUri, format);
        }
        if (ok && (flags & 1) != 0) {
            try {
                WallpaperManager.getInstance(activity).setBitmap(out);
            } catch (IOException e) {
                Log.e("CropTask", "cannot set wallpaper", e);
                ok = false;
            }
        }
        if (ok && (flags & 2) != 0) {
            result.putExtra("data", CropActivity.downsample(out, 50 * 1024));
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        CropActivity.deliverResult(activity, ok, result.setData(saveUri));
    }

    /**
     * The crop of src, turned by rotation and, when both are positive, scaled to width x height.
     */
    static Bitmap cropOutput(Bitmap src, RectF crop, RectF photo, int rotation, int width, int height) {
        Bitmap cropped = CropActivity.cropBitmap(src, crop, photo);
        if (cropped == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.setRotate(rotation);
        if (width > 0 && height > 0) {
            boolean turned = rotation % 180 != 0;
            m.postScale((float) width / (turned ? cropped.getHeight() : cropped.getWidth()),
                    (float) height / (turned ? cropped.getWidth() : cropped.getHeight()));
        }
        return Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), m, true);
    }

    /** Writes bitmap to the file uri in the named format ("PNG" gives PNG, anything else JPEG). */
    static boolean save(Bitmap bitmap, Uri uri, String format) {
        try (OutputStream out = new FileOutputStream(uri.getPath())) {
            return bitmap.compress(CropActivity.toCompressFormat(CropActivity.normalizeFormat(format)), 90, out);
        } catch (IOException e) {
            Log.e("CropTask", "cannot save " + uri, e);
            return false;
        }
    }
}
