package com.samsung.android.penup;

import com.samsung.android.penup.model.Resource;

/**
 * Receives the result of a request for one resource.
 */
public interface ResourceCallback<T extends Resource> {
    void onCompleted(ResponseResult responseResult, T resource);
}
