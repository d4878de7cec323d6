package net.torlelix.note.imagecrop;

import java.io.File;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Where a crop goes when the caller named no output: a new JPEG in the Pictures folder.
 */
class UriResolver {

    static Uri getSaveUri(Context context, Uri source) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
    }
}
