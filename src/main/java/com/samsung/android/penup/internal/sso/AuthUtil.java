/*
 * Static helpers for the browser-style login flow: building the scope and query strings for the
 * request, creating a random state value, and reading the result back. parseRedirectUrl takes the
 * part of a redirect URL after '#', splits it into key=value pairs, checks for a token, an expiry
 * and optionally the matching state, then stores the result in the client's Session. parseErrorUrl
 * turns the code and message query parameters into a ResponseResult, and sendErrorResult delivers
 * a failure to the callback on the main thread.
 */
package com.samsung.android.penup.internal.sso;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class AuthUtil {
    private static final String FRAGMENT_KEY_ACCESS_TOKEN = "access_token";
    private static final String FRAGMENT_KEY_EXPIRES_IN = "expires_in";
    private static final String FRAGMENT_KEY_STATE = "state";
    private static final String RESPONSE_CODE = "code";
    private static final String RESPONSE_MESSAGE = "message";
    public static final String OAUTH_LOGIN_URL = "https://apis.penup.com/login";
    public static final String OAUTH_ERROR_URL = "https://apis.penup.com/error";

    /**
     * Joins scopes with "+", removing the trailing separator after the loop, e.g. ["a","b"] gives
     * "a+b"; a null or empty list gives an empty string.
     */
    public static String createScopeList(ArrayList<String> scopeList) {
        StringBuilder sb = new StringBuilder();

        if (scopeList != null && scopeList.size() != 0) {
            for (String scope : scopeList) {
                sb.append(scope);
                sb.append("+");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Appends "key=value&" with no URL encoding; the trailing '&' is left for the caller.
     */
    public static void addQueryString(StringBuilder sb, String key, String value) {
        sb.append(key);
        sb.append("=");
        sb.append(value);
        sb.append("&");
    }

    /**
     * Hashes a random integer in [0, 10,000,000) with MD5 and hex-encodes the digest; if MD5 or
     * UTF-8 is unavailable it returns an empty string.
     */
    public static String createState() {
        try {
            SecureRandom random = new SecureRandom();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Integer.valueOf(random.nextInt(10000000)).toString().getBytes("UTF-8"));

            byte[] result = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                // Masking with 0xFF maps a signed byte to 0-255, so a negative byte does not turn
                // into an eight-digit hex string.
                hexString.append(Integer.toHexString(0xFF & result[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Example: "...#access_token=abc&expires_in=3600&state=s1" with state "s1" stores token abc
     * for 3600 seconds and returns true; a URL without '#' throws ArrayIndexOutOfBoundsException.
     */
    public static boolean parseRedirectUrl(String redirectUrl, String state, PenupClient penupClient) {
        boolean result = true;

        String[] parsedUrl = redirectUrl.split("#")[1].split("&");

        String accessToken = null;
        long expiresIn = -1;
        String tempState = null;

        for (String t : parsedUrl) {
            // Keys are matched with contains and tried in the order token, expiry, state, so a
            // pair containing more than one key name is taken by the first test.
            if (t.contains(FRAGMENT_KEY_ACCESS_TOKEN)) {
                accessToken = t.split("=")[1];
            } else if (t.contains(FRAGMENT_KEY_EXPIRES_IN)) {
                // A non-numeric expires_in value throws NumberFormatException out of this method.
                expiresIn = Long.parseLong(t.split("=")[1]);
            } else if (t.contains(FRAGMENT_KEY_STATE)) {
                tempState = t.split("=")[1];
            }
        }

        // A missing or different state rejects the URL before the token is looked at.
        if (tempState == null || !tempState.equals(state)) {
            result = false;
        }

        // -1 marks an absent expiry, so a literal expires_in of -1 is rejected as well.
        if (result == true && (accessToken == null || expiresIn == -1)) {
            result = false;
        }

        if (result == true) {
            penupClient.getSession().setAuthResult(penupClient.getClientId(), penupClient.getScopeList(), accessToken, expiresIn);
        }

        return result;
    }

    /**
     * Same parsing as above without the state check, for callers that have no state to compare.
     */
    public static boolean parseRedirectUrl(String redirectUrl, PenupClient penupClient) {
        boolean result = true;

        String[] parsedUrl = redirectUrl.split("#")[1].split("&");

        String accessToken = null;
        long expiresIn = -1;

        for (String t : parsedUrl) {
            if (t.contains(FRAGMENT_KEY_ACCESS_TOKEN)) {
                accessToken = t.split("=")[1];
            } else if (t.contains(FRAGMENT_KEY_EXPIRES_IN)) {
                expiresIn = Long.parseLong(t.split("=")[1]);
            }
        }

        if (accessToken == null || expiresIn == -1) {
            result = false;
        }

        if (result == true) {
            penupClient.getSession().setAuthResult(penupClient.getClientId(), penupClient.getScopeList(), accessToken, expiresIn);
        }

        return result;
    }

    public static ResponseResult parseErrorUrl(String url) {
        Uri uri = Uri.parse(url);
        // A missing or non-numeric code parameter makes parseInt throw NumberFormatException.
        int code = Integer.parseInt(uri.getQueryParameter(RESPONSE_CODE));
        String message = uri.getQueryParameter(RESPONSE_MESSAGE);
        return new ResponseResult(code, message);
    }

    public static void sendErrorResult(final PenupClient.ConnectionCallback connectionCallback,
                                       final int errorCode, final String errorString ) {
        // Posting to the main looper runs onConnectionFailed on the UI thread whatever thread
        // calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionCallback.onConnectionFailed(new ResponseResult(errorCode, errorString));
            }
        });
    }
}
