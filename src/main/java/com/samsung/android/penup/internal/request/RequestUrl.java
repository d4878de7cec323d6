package com.samsung.android.penup.internal.request;

import android.net.Uri;

/**
 * Builds a request URL from path segments under the server's base URL and URL-encoded query
 * parameters.
 */
public class RequestUrl {
    /**
     * The PEN.UP server. A setting: point it at another server, such as a local stand-in.
     */
    public static String baseUrl = "https://apis.penup.com";

    private final Uri.Builder mBuilder;

    public RequestUrl(String... pathSegments) {
        mBuilder = Uri.parse(baseUrl).buildUpon();
        for (String segment : pathSegments)
            mBuilder.appendPath(segment);
    }

    public void addQueryString(String key, String value) {
        mBuilder.appendQueryParameter(key, value);
    }

    public String getUrlString() {
        return mBuilder.build().toString();
    }
}
