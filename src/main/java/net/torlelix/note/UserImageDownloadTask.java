/*
 * Fetches a user image over HTTP on a worker thread and hands the decoded bitmap, or null, to
 * MainActivity.setUserImageBitmap. Only URLs whose text from the last dot on is exactly .jpg are
 * opened; others are logged and give null. hasError becomes true when a MalformedURLException,
 * IOException or IllegalArgumentException is caught. It is set false after a completed attempt and
 * left unchanged for a rejected URL.
 */
package net.torlelix.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UserImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    private String url;
    public boolean hasError = false;

    public UserImageDownloadTask(String url) {
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        ServerConfig.logDebug("UpdateUserImageTask", "UpdateUserImageTask url : " + this.url);
        HttpURLConnection connection = null;
        BufferedInputStream buffIn = null;
        Bitmap bitmap = null;

        // Checking contains first means lastIndexOf always finds a dot. Only an exact .jpg suffix
        // passes: photo.jpg is fetched, while photo.jpg?size=2 gives .jpg?size=2 and is rejected.
        if (this.url != null && this.url.contains(".jpg")) {
            String extension = this.url.substring(this.url.lastIndexOf('.'));

            if (extension != null && extension.equals(".jpg")) {

                try {
                    URL imageUrl = new URL(this.url);
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    // If the content length is unknown (-1) or 0, the default buffer size is used.
                    int contentLength = connection.getContentLength();
                    buffIn = contentLength > 0
                            ? new BufferedInputStream(connection.getInputStream(), contentLength)
                            : new BufferedInputStream(connection.getInputStream());
                    // decodeStream returns null for data it cannot decode, which gives a null
                    // bitmap with hasError false.
                    bitmap = BitmapFactory.decodeStream(buffIn);

                } catch (MalformedURLException e) {
                    Log.e("UpdateUserImageTask", "ERROR :: MalformedURLException");
                    e.printStackTrace();
                    this.hasError = true;
                    return null;
                } catch (IOException e) {
                    Log.e("UpdateUserImageTask", "ERROR :: IOException");
                    e.printStackTrace();
                    this.hasError = true;
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e("UpdateUserImageTask", "ERROR :: IllegalArgumentException");
                    e.printStackTrace();
                    this.hasError = true;
                    return null;
                } finally {
                    // Also runs after the return in each catch block, so the stream is closed and
                    // the connection released on every path through the try.
                    if (buffIn != null) {
                        try {
                            buffIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                this.hasError = false;

            } else {
                Log.e("UpdateUserImageTask", "File extention is null OR wrong extention");
            }
        } else {
            Log.e("UpdateUserImageTask", "URL is null OR  URL is not contain EXTENSION_IMAGE_FILE");
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        Log.d("UpdateUserImageTask", "onPostExecute bitmap : " + bitmap);

        // Runs on the UI thread and passes null on to MainActivity as well, for a rejected URL or
        // a failed download.
        MainActivity.setUserImageBitmap(bitmap);
    }

    /**
     * Read it after the task finishes; until then it is false.
     */
    public boolean hasError() {
        return this.hasError;
    }
}
