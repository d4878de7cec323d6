package com.samsung.android.penup;

import com.samsung.android.penup.internal.HttpMethod;
import com.samsung.android.penup.internal.Validator;
import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.internal.request.RequestUrl;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.TagResource;

/**
 * TagApi class has methods of getting tag resources<br>
 */
public class TagApi {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private TagApi() {}

    /**
     * The client calls this method to get detail information of a tag resource.
     * The result is delivered to {@code resourceCallback}.
     *
     * @param penupClient {@link PenupClient} instance
     * @param tagId The tag ID to get detail information
     * @param resourceCallback An implemented {@link ResourceCallback} instance
     */
    public static void getTag(PenupClient penupClient, String tagId, ResourceCallback<TagResource> resourceCallback) {
        // Arguments are checked first, on the caller's thread, before the session is touched.
        Validator.checkNull(penupClient, "penupClient");
        Validator.checkNullOrEmpty(tagId, "tagId");
        Validator.checkNull(resourceCallback, "resourceCallback");

        // Without an access token no request is sent. Error 3000 goes through a RequestThread as
        // well, so the callback always runs later via its Handler and never inline.
        if (penupClient.getSession().checkAccessToken()) {
            RequestUrl requestUrl = new RequestUrl("tag", tagId);
            // The access token is sent as a query parameter.
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            // RequestThread creates its Handler in its constructor, so this call must run on a
            // thread with a Looper. The callback is delivered on that thread.
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), HttpMethod.GET, ResponseType.TAG,
                    resourceCallback).start();
        } else {
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.TAG, resourceCallback).start();
        }
    }

    /**
     * Get all tags
     * </p>
     * Limit the number of tags to be queried by using {@code maxResult}.
     * Setting the parameter {@code afterToken} to a previously returned page's
     * {@code afterToken} permits you to fetch the next page.
     *
     * @param penupClient {@link PenupClient} instance
     * @param maxResult The maximum number of resources to return
     * @param afterToken Paging token to get next page
     * @param resourceListCallback An implemented {@link ResourceListCallback} instance
     */
    public static void getAllTags(PenupClient penupClient, int maxResult, String afterToken,
            ResourceListCallback<TagResource> resourceListCallback) {
        Validator.checkNull(penupClient, "penupClient");
        Validator.checkMaxResults(maxResult, "maxResults");
        Validator.checkNull(resourceListCallback, "resourceListCallback");

        if (penupClient.getSession().checkAccessToken()) {
            RequestUrl requestUrl = new RequestUrl("tag");
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            // The limit is sent in decimal, for example 20 becomes limit=20.
            requestUrl.addQueryString("limit", String.valueOf(maxResult));
            // Only a token accepted by checkPageToken is sent. Otherwise the request has no after
            // parameter.
            if (Validator.checkPageToken(afterToken))
                requestUrl.addQueryString("after", afterToken);
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), HttpMethod.GET,
                    ResponseType.TAG_LIST, resourceListCallback).start();
        } else {
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.TAG_LIST, resourceListCallback)
                    .start();
        }
    }
    
    /**
     * Get all tags which following by user
     * </p>
     * Limit the number of tags to be queried by using {@code maxResult}.
     * Setting the parameter {@code afterToken} to a previously returned page's
     * {@code afterToken} permits you to fetch the next page.
     *
     * @param penupClient {@link PenupClient} instance
     * @param maxResult The maximum number of resources to return
     * @param afterToken Paging token to get next page
     * @param resourceListCallback An implemented {@link ResourceListCallback} instance
     */
    public static void getMyFollowingTags(PenupClient penupClient, int maxResult, String afterToken, ResourceListCallback<TagResource> resourceListCallback) {
        Validator.checkNull(penupClient, "penupClient");
        Validator.checkMaxResults(maxResult, "maxResults");
        Validator.checkNull(resourceListCallback, "resourceListCallback");

        if (penupClient.getSession().checkAccessToken()) {
            // The path me/following/tag selects the tags followed by the signed-in user.
            RequestUrl requestUrl = new RequestUrl("me", "following", "tag");
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            requestUrl.addQueryString("limit", String.valueOf(maxResult));
            if (Validator.checkPageToken(afterToken))
                requestUrl.addQueryString("after", afterToken);
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), HttpMethod.GET,
                    ResponseType.TAG_LIST, resourceListCallback).start();
        } else {
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.TAG_LIST, resourceListCallback)
                    .start();
        }
    }
}
