/*
 * Handles the reply to creating a collection from the post dialog. On success the new collection
 * is inserted into the dialog's list and selected in its spinner; on failure the error goes to the
 * caller's callback and the dialog closes.
 */
package com.samsung.android.penup.internal.dialog;

import android.os.Handler;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.CollectionResource;

class CollectionCreateCallback implements ResourceCallback<CollectionResource> {
    final PostDialog dialog;

    CollectionCreateCallback(PostDialog postDialog) {
        dialog = postDialog;
    }

    @Override
    public void onCompleted(ResponseResult responseResult, CollectionResource collection) {
        dialog.mProgressDialogHelper.dismissProgressDialog();

        if (responseResult.isSuccess()) {
            // new collection goes right after the "Add Collection" entry
            dialog.mCollectionList.add(1, collection);
            // The adapter keeps its own item list, so it is emptied and refilled from
            // mCollectionList to match the list's new order.
            dialog.mCollectionListAdapter.clear();
            dialog.mCollectionListAdapter.addAll(dialog.mCollectionList);
            dialog.mCollectionListAdapter.notifyDataSetChanged();
            // After 100 ms, row 1, the new collection, is selected; the spinner listener then
            // records it as mCurrentSpinnerPos.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.mCollectionSpinner.setSelection(1);
                }
            }, 100L);
        } else {
            // The null resource tells the caller no artwork was posted.
            dialog.mResourceCallback.onCompleted(responseResult, null);
            dialog.dismiss();
        }
    }
}
