/*
 * Static helpers shared by the API classes. The check methods return normally on good input, while
 * isNetworkConnected and checkPageToken answer with a boolean instead of throwing.
 */
package com.samsung.android.penup.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Argument checks of the public API. A failed check throws IllegalArgumentException.
 */
public class Validator {
    /**
     * Inclusive bound: 100 passes, while 101 throws, as does 0.
     */
    private static final int MAX_RESULTS = 100;

    private Validator() {}

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when no network is active or the active one is not connected.
        return info != null && info.isConnected();
    }

    public static void checkNull(Object object, String name) {
        if (object == null)
            throw new IllegalArgumentException("The " + name + " is null.");
    }

    public static void checkNullOrEmpty(String string, String name) {
        if (string == null || string.length() == 0)
            throw new IllegalArgumentException("The " + name + " is null or empty.");
    }

    public static void checkMaxResults(int maxResults, String name) {
        if (maxResults < 1 || maxResults > MAX_RESULTS)
            throw new IllegalArgumentException("The " + name + " must be between 1 and " + MAX_RESULTS + ".");
    }

    public static void checkLength(String string, int maxLength, String name) {
        // Null passes; with maxLength 5, "abcde" passes and "abcdef" throws.
        if (string != null && string.length() > maxLength)
            throw new IllegalArgumentException("The " + name + " is longer than " + maxLength + ".");
    }

    public static boolean checkPageToken(String pageToken) {
        // A null or empty token means there is no page token to send.
        return pageToken != null && pageToken.length() != 0;
    }
}
