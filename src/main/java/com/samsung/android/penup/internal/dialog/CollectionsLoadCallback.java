/*
 * Collects the user's collections page by page into the post dialog's list, then shows the dialog
 * once no page is left. Each page asks for the next one with the same callback instance held by
 * the dialog. A failed page ends the chain, hides the progress spinner and reports to the caller
 * without showing the dialog.
 */
package com.samsung.android.penup.internal.dialog;

import com.samsung.android.penup.CollectionApi;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.CollectionResource;

import java.util.List;

class CollectionsLoadCallback implements ResourceListCallback<CollectionResource> {
    final PostDialog dialog;

    CollectionsLoadCallback(PostDialog postDialog) {
        this.dialog = postDialog;
    }

    @Override
    public void onCompleted(ResponseResult responseResult, List<CollectionResource> resourceList, String nextPage) {
        if (responseResult.isSuccess()) {
            // Pages are appended after the "Add Collection" entry placed at index 0 by
            // initCollectionList, so the list keeps the server's page order.
            for (CollectionResource c : resourceList) {
                dialog.mCollectionList.add(c);
            }

            // keep requesting pages until there is no next page
            if (nextPage != null) {
                // The page size of 100 matches MAX_COLLECTION_LIST used for the first request.
                CollectionApi.getMyCollections(dialog.mPenupClient, 100, nextPage, dialog.mCollectionResourceListCallback);
            } else {
                // Only the last page opens the dialog, so the spinner is filled from the complete
                // list.
                dialog.mProgressDialogHelper.dismissProgressDialog();
                dialog.showPostDialog();
            }
        } else {
            dialog.mProgressDialogHelper.dismissProgressDialog();
            dialog.mResourceCallback.onCompleted(responseResult, null);
        }
    }
}
