package com.samsung.android.penup;

import com.samsung.android.penup.model.Resource;

import java.util.List;

/**
 * Receives one page of resources and the token of the next page, null on the last page.
 */
public interface ResourceListCallback<T extends Resource> {
    void onCompleted(ResponseResult responseResult, List<T> resourceList, String nextPageToken);
}
