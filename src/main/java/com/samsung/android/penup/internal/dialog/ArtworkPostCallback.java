/*
 * Passes the result of posting an artwork back to the post dialog's caller. The caller's callback
 * is queued on a Handler, while the progress spinner and the dialog are dismissed at once.
 */
package com.samsung.android.penup.internal.dialog;

import android.os.Handler;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.ArtworkResource;

class ArtworkPostCallback implements ResourceCallback<ArtworkResource> {
    final PostDialog dialog;

    ArtworkPostCallback(PostDialog postDialog) {
        dialog = postDialog;
    }

    @Override
    public void onCompleted(final ResponseResult responseResult, final ArtworkResource artwork) {
        // A Handler made with no arguments uses the looper of the current thread, so the caller's
        // callback runs on a later pass of that loop, after the two dismissals below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dialog.mResourceCallback.onCompleted(responseResult, artwork);
            }
        });

        dialog.mProgressDialogHelper.dismissProgressDialog();
        dialog.dismiss();
    }

}
