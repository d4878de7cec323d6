/*
 * Turns one request outcome into a callback call. The JSON constructors start from a 200 "OK"
 * result and parse the reply at once, so a malformed reply or a missing required field throws
 * JSONException from the constructor. The ResponseResult constructors carry a ready result with no
 * data. run later calls whichever of the two callbacks was given, passing the result and the
 * parsed resource or page.
 */
package com.samsung.android.penup.internal.response;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;
import com.samsung.android.penup.model.Resource;
import com.samsung.android.penup.model.TagResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a reply of the server when it is made, and hands the result to the callback when it is
 * run. A reply holding "code" is an error with that code and its "message". A list reply holds
 * its resources in "items" and the next page's token in "after" (absent on the last page).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ResponseCallback implements Runnable {
    private final ResourceCallback mResourceCallback;
    private final ResourceListCallback mResourceListCallback;
    // Not final because parseReply replaces the success result when the reply holds an error.
    private ResponseResult mResponseResult;
    private Resource mResource;
    private List<Resource> mResourceList;
    private String mNextPageToken;

    public ResponseCallback(String json, ResponseType responseType,
            ResourceCallback<? extends Resource> callback) throws JSONException {
        // The success result stays unless parseReply finds an error, which leaves the resource
        // null.
        this(new ResponseResult(ResponseResult.SUCCESS, "OK"), callback, null);
        JSONObject object = parseReply(json);
        if (object != null)
            mResource = parseResource(object, responseType);
    }

    public ResponseCallback(String json, ResponseType responseType,
            ResourceListCallback<? extends Resource> callback) throws JSONException {
        this(new ResponseResult(ResponseResult.SUCCESS, "OK"), null, callback);
        JSONObject object = parseReply(json);
        if (object != null) {
            mResourceList = new ArrayList<>();
            JSONArray items = object.getJSONArray("items");
            // TAG_LIST items are read as tags; every other list type is read as collections.
            ResponseType itemType = responseType == ResponseType.TAG_LIST ? ResponseType.TAG : ResponseType.COLLECTION;
            for (int i = 0; i < items.length(); i++)
                mResourceList.add(parseResource(items.getJSONObject(i), itemType));
            // isNull is true when "after" is absent or JSON null, so {"items":[],"after":"p2"}
            // gives token p2 and {"items":[]} gives null.
            mNextPageToken = object.isNull("after") ? null : object.getString("after");
        }
    }

    public ResponseCallback(ResponseResult responseResult, ResourceCallback<? extends Resource> callback) {
        this(responseResult, callback, null);
    }

    public ResponseCallback(ResponseResult responseResult, ResourceListCallback<? extends Resource> callback) {
        this(responseResult, null, callback);
    }

    private ResponseCallback(ResponseResult responseResult, ResourceCallback resourceCallback,
            ResourceListCallback resourceListCallback) {
        mResponseResult = responseResult;
        mResourceCallback = resourceCallback;
        mResourceListCallback = resourceListCallback;
    }

    @Override
    public void run() {
        // Each constructor sets just one of the two callbacks, so this picks the one the caller
        // gave.
        if (mResourceListCallback != null)
            mResourceListCallback.onCompleted(mResponseResult, mResourceList, mNextPageToken);
        else
            mResourceCallback.onCompleted(mResponseResult, mResource);
    }

    /**
     * Gives the reply's object, or null after taking the error it holds.
     */
    private JSONObject parseReply(String json) throws JSONException {
        // A null reply is treated as malformed rather than as empty.
        if (json == null)
            throw new JSONException("No reply.");
        JSONObject object = new JSONObject(json);
        if (object.has("code")) {
            // For {"code":500,"message":"x"}, the result becomes 500 with message x; a missing
            // message gives "" from optString.
            mResponseResult = new ResponseResult(object.getInt("code"), object.optString("message"));
            return null;
        }
        return object;
    }

    private static Resource parseResource(JSONObject o, ResponseType responseType) throws JSONException {
        switch (responseType) {
        case ARTWORK:
            ArtworkResource artwork = new ArtworkResource();
            // Required fields use get and throw when missing. Optional ones use opt with defaults:
            // null for most strings, "" for title and description, 0 for counts and ratio, and
            // false for downloadable.
            artwork.setId(o.getString("id"));
            artwork.setCollectionId(o.optString("collectionId", null));
            artwork.setLongTitle(o.optString("title"));
            artwork.setLongDescription(o.optString("description"));
            artwork.setArtistId(o.optString("artistId", null));
            artwork.setArtistName(o.optString("artistName", null));
            artwork.setOriginalArtistId(o.optString("originalArtistId", null));
            artwork.setOriginalArtworkId(o.optString("originalArtworkId", null));
            artwork.setFavoriteCount(o.optInt("favoriteCount"));
            artwork.setImageRatio(o.optDouble("imageRatio", 0.0));
            artwork.setImageUrl(o.optString("imageUrl", null));
            artwork.setThumbnailImageUrl(o.optString("thumbnailImageUrl", null));
            artwork.setLargeThumbnailImageUrl(o.optString("largeThumbnailImageUrl", null));
            artwork.setDownloadable(o.optBoolean("downloadable"));
            return artwork;
        case COLLECTION:
            CollectionResource collection = new CollectionResource();
            collection.setId(o.getString("id"));
            collection.setName(o.getString("name"));
            collection.setArtworkCount(o.optInt("artworkCount"));
            collection.setFollowerCount(o.optInt("followerCount"));
            return collection;
        // TAG, and any other type not matched above, is read as a tag.
        default:
            TagResource tag = new TagResource();
            tag.setId(o.getString("id"));
            tag.setName(o.getString("name"));
            tag.setArtworkCount(o.optInt("artworkCount"));
            return tag;
        }
    }
}
