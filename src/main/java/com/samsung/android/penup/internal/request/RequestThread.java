/*
 * Runs one PEN.UP request off the calling thread and hands the outcome back through a Handler.
 * Each constructor fills only the fields its kind of request needs: a preset ResponseResult skips
 * the network, a URL with GET fetches a resource, and POST either uploads an artwork or adds a
 * collection. run() turns the raw JSON or a caught failure into a ResponseCallback posted on the
 * Handler, which passes it to a single-resource or list callback chosen by the ResponseType.
 */
package com.samsung.android.penup.internal.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.internal.HttpMethod;
import com.samsung.android.penup.internal.response.ResponseCallback;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;
import com.samsung.android.penup.model.Resource;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public class RequestThread extends Thread {
    private Context mContext = null;
    private String mRequestUrl = null;
    private String mCollectionName = null;
    private ArtworkResource mArtworkResource = null;
    private Uri mImageUri = null;

    private HttpMethod mHttpMethod;
    private ResponseType mResponseType;
    private ResourceCallback<? extends Resource> mResourceCallback;
    private ResourceListCallback<? extends Resource> mResourceListCallback;

    private ResponseResult mResponseResult = null;

    /**
     * Created in each constructor with no Looper argument, so it binds to the constructing
     * thread's Looper; that thread must have one, and callbacks run there rather than on this
     * worker thread.
     */
    private Handler mHandler;

    /**
     * Error-only form: run() posts this result without touching the network, as TagApi does when
     * the session holds no access token.
     */
    public RequestThread(Context context, ResponseResult responseResult, ResponseType responseType,
            ResourceCallback<? extends Resource> callback) {
        mContext = context;
        mResponseResult = responseResult;
        mResponseType = responseType;
        mResourceCallback = callback;

        mHandler = new Handler();
    }

    public RequestThread(Context context, ResponseResult responseResult, ResponseType responseType,
            ResourceListCallback<? extends Resource> callback) {
        mContext = context;
        mResponseResult = responseResult;
        mResponseType = responseType;
        mResourceListCallback = callback;

        mHandler = new Handler();
    }

    public RequestThread(Context context, String requestUrl, HttpMethod method, ResponseType responseType,
            ResourceCallback<? extends Resource> callback) {
        mContext = context;
        mRequestUrl = requestUrl;
        mHttpMethod = method;
        mResponseType = responseType;
        mResourceCallback = callback;

        mHandler = new Handler();
    }

    public RequestThread(Context context, String requestUrl, HttpMethod method, ResponseType responseType,
            ResourceListCallback<? extends Resource> callback) {
        mContext = context;
        mRequestUrl = requestUrl;
        mHttpMethod = method;
        mResponseType = responseType;
        mResourceListCallback = callback;

        mHandler = new Handler();
    }

    /**
     * POST form for artwork upload; a non-null artworkResource is what makes run() choose
     * uploadArtwork over addCollection.
     */
    public RequestThread(Context context, String requestUrl, ArtworkResource artworkResource, Uri imageUri,
            HttpMethod method, ResponseType responseType, ResourceCallback<ArtworkResource> callback) {
        mContext = context;
        mRequestUrl = requestUrl;
        mArtworkResource = artworkResource;
        mImageUri = imageUri;
        mHttpMethod = method;
        mResponseType = responseType;
        mResourceCallback = callback;

        mHandler = new Handler();
    }

    public RequestThread(Context context, String requestUrl, String collectionName, HttpMethod method,
            ResponseType responseType, ResourceCallback<CollectionResource> callback) {
        mContext = context;
        mRequestUrl = requestUrl;
        mCollectionName = collectionName;
        mHttpMethod = method;
        mResponseType = responseType;
        mResourceCallback = callback;

        mHandler = new Handler();
    }

    @Override
    public void run() {
        // A preset result means the request was refused before sending, so it is delivered as an
        // error and run() stops here.
        if (mResponseResult != null) {
            sendErrorResult(mResponseResult);
            return;
        }

        String jsonResponseData = null;
        try {
            // The app's key hash is computed once and passed to whichever request helper runs
            // below.
            String encoded = RequestUtil.getKeyHash(mContext);

            if (mHttpMethod == HttpMethod.GET) {
                jsonResponseData = RequestUtil.getResource(mRequestUrl, encoded);
            } else if (mHttpMethod == HttpMethod.POST) {
                // Only the artwork constructor sets mArtworkResource, so a request built with the
                // collection constructor falls through to addCollection.
                if (mArtworkResource != null)
                    jsonResponseData = RequestUtil.uploadArtwork(mRequestUrl, mArtworkResource, mImageUri, encoded);
                else
                    jsonResponseData = RequestUtil.addCollection(mRequestUrl, mCollectionName, encoded);
            }

            // The list flag must match the constructor used, since list constructors set only
            // mResourceListCallback and the others only mResourceCallback.
            if (mResponseType.isResponseListType()) {
                mHandler.post(new ResponseCallback(jsonResponseData, mResponseType, mResourceListCallback));
            } else {
                mHandler.post(new ResponseCallback(jsonResponseData, mResponseType, mResourceCallback));
            }
        } catch (JSONException e) {
            sendErrorResult(new ResponseResult(1000,
                    "The internal server error occurred."));
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so its catch has to come before
            // the IOException one or timeouts would report 9000 instead of 9001.
            sendErrorResult(new ResponseResult(9001, "The timeout is exceeded."));
        } catch (IOException e) {
            sendErrorResult(new ResponseResult(9000,
                    "The network connection error occurred."));
        }
    }

    /**
     * Wraps a failure in a ResponseCallback for whichever callback field is set and posts it like
     * a normal response, so the caller receives it on the Handler's thread.
     */
    private void sendErrorResult(ResponseResult responseResult) {
        if (mResponseType.isResponseListType()) {
            mHandler.post(new ResponseCallback(responseResult, mResourceListCallback));
        } else {
            mHandler.post(new ResponseCallback(responseResult, mResourceCallback));
        }
    }
}
