/*
 * Reads and creates the signed-in user's collections under the me/collection path. Each method
 * checks its arguments on the calling thread and throws IllegalArgumentException on a bad one. It
 * then starts a RequestThread that reports to the callback: a GET with paging for the list, or a
 * POST carrying the name for a new collection. When the session's checkAccessToken fails, the
 * thread gets a ready 3000 result instead of a URL.
 */
package com.samsung.android.penup;

import com.samsung.android.penup.internal.HttpMethod;
import com.samsung.android.penup.internal.Validator;
import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.internal.request.RequestUrl;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.CollectionResource;

/**
 * CollectionApi class has methods of getting and creating the user's collections<br>
 */
public class CollectionApi {

    /**
     * Only static methods; no instances.
     */
    private CollectionApi() {}

    /**
     * Gets one page of the user's collections. Setting {@code afterToken} to a previously
     * returned page's token fetches the next page.
     */
    public static void getMyCollections(PenupClient penupClient, int maxResult, String afterToken,
            ResourceListCallback<CollectionResource> resourceListCallback) {
        Validator.checkNull(penupClient, "penupClient");
        // Allowed range is 1 to 100, so 0 or 101 throws.
        Validator.checkMaxResults(maxResult, "maxResults");
        Validator.checkNull(resourceListCallback, "resourceListCallback");

        if (penupClient.getSession().checkAccessToken()) {
            RequestUrl requestUrl = new RequestUrl("me", "collection");
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            requestUrl.addQueryString("limit", String.valueOf(maxResult));
            // A null or empty token asks for the first page.
            if (Validator.checkPageToken(afterToken))
                requestUrl.addQueryString("after", afterToken);
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), HttpMethod.GET,
                    ResponseType.COLLECTION_LIST, resourceListCallback).start();
        } else {
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.COLLECTION_LIST,
                    resourceListCallback).start();
        }
    }

    /**
     * Creates a collection named {@code name} for the user.
     */
    public static void createCollection(PenupClient penupClient, String name,
            ResourceCallback<CollectionResource> resourceCallback) {
        Validator.checkNull(penupClient, "penupClient");
        // An empty name throws here; a name of spaces only passes.
        Validator.checkNullOrEmpty(name, "name");
        Validator.checkNull(resourceCallback, "resourceCallback");

        if (penupClient.getSession().checkAccessToken()) {
            RequestUrl requestUrl = new RequestUrl("me", "collection");
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            // Same path as the list, told apart by the POST method; the name goes to the thread as
            // the body value.
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), name, HttpMethod.POST,
                    ResponseType.COLLECTION, resourceCallback).start();
        } else {
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.COLLECTION, resourceCallback)
                    .start();
        }
    }
}
