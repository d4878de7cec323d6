/*
 * Logs the result of an artwork post: success writes the response code, and failure writes the
 * code and message.
 */
package net.torlelix.note;

import android.util.Log;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.Resource;

class PenupResourceCallback implements ResourceCallback {
    @Override
    public void onCompleted(ResponseResult response, Resource resource) {
        // The cast requires the resource to be an ArtworkResource or null; only the response is
        // logged.
        logUploadResult(response, (ArtworkResource)resource);
    }

    public void logUploadResult(ResponseResult response, ArtworkResource resource) {
        if (response.isSuccess()) {
            Log.i(PenupHelper.tag, "[PostDialog] Upload complete: " + response.getCode());
        } else {
            Log.i(PenupHelper.tag, "[PostDialog] Error code: " + response.getCode());
            Log.i(PenupHelper.tag, "[PostDialog] Error message: " + response.getMessage());
        }
    }
}
