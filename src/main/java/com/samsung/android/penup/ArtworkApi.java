/*
 * Entry points for posting an artwork to PEN.UP. Both methods check their arguments on the calling
 * thread, and a null argument throws IllegalArgumentException before any work starts.
 * launchPostDialog hands the rest to the PostDialog of the client. postArtwork builds the request
 * itself when the session's checkAccessToken passes, then starts a RequestThread that reports to
 * the callback.
 */
package com.samsung.android.penup;

import android.net.Uri;

import com.samsung.android.penup.internal.HttpMethod;
import com.samsung.android.penup.internal.Validator;
import com.samsung.android.penup.internal.dialog.PostDialog;
import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.internal.request.RequestUrl;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.ArtworkResource;

/**
 * ArtworkApi class has methods of posting artworks<br>
 */
public class ArtworkApi {

    /**
     * Only static methods; no instances.
     */
    private ArtworkApi() {}

    /**
     * Shows the post dialog for the image file at {@code imageUri}. Every outcome goes to
     * {@code resourceCallback}.
     */
    public static void launchPostDialog(PenupClient penupClient, Uri imageUri,
            ResourceCallback<ArtworkResource> resourceCallback) {
        Validator.checkNull(penupClient, "penupClient");
        Validator.checkNull(imageUri, "imageUri");
        Validator.checkNull(resourceCallback, "resourceCallback");

        PostDialog.getInstance(penupClient).launchPostDialog(imageUri, resourceCallback);
    }

    /**
     * Posts the image file at {@code imageUri} with the title, description, collection and flags of
     * {@code artworkContext}.
     */
    public static void postArtwork(PenupClient penupClient, Uri imageUri, ArtworkContext artworkContext,
            ResourceCallback<ArtworkResource> resourceCallback) {
        Validator.checkNull(penupClient, "penupClient");
        Validator.checkNull(imageUri, "imageUri");
        Validator.checkNull(artworkContext, "artworkContext");
        Validator.checkNull(resourceCallback, "resourceCallback");

        // When checkAccessToken fails, no request is built; the else branch still answers through
        // a RequestThread, so the callback hears of the failure the same way as it hears of a
        // reply.
        if (penupClient.getSession().checkAccessToken()) {
            // Title, description, collection and downloadable travel in the request body through
            // this resource; the other context values go in the query.
            ArtworkResource artwork = new ArtworkResource();
            artwork.setTitle(artworkContext.getTitle());
            artwork.setDescription(artworkContext.getDescription());
            artwork.setCollectionId(artworkContext.getCollectionId());
            artwork.setDownloadable(artworkContext.isDownloadable());

            RequestUrl requestUrl = new RequestUrl("me", "artwork");
            requestUrl.addQueryString("access_token", penupClient.getSession().getAccessToken());
            if (artworkContext.getFormat() != null) {
                // Lowercased enum name, e.g. CompressFormat.PNG gives format=png; a null format
                // leaves the parameter out.
                requestUrl.addQueryString("format", artworkContext.getFormat().name().toLowerCase());
            }
            requestUrl.addQueryString("tags", artworkContext.getTags());
            // Sent as the text true or false.
            requestUrl.addQueryString("wallpaper", String.valueOf(artworkContext.isSetAsWallpaper()));
            new RequestThread(penupClient.getContext(), requestUrl.getUrlString(), artwork, imageUri, HttpMethod.POST,
                    ResponseType.ARTWORK, resourceCallback).start();
        } else {
            // Only this ready result is passed to the thread, with no URL.
            ResponseResult responseResult = new ResponseResult(3000,
                    "The authentication is required.");
            new RequestThread(penupClient.getContext(), responseResult, ResponseType.ARTWORK, resourceCallback).start();
        }
    }
}
