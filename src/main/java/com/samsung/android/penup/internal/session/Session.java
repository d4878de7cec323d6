/*
 * Keeps the current access token and its expiration time in memory and mirrors them to a private
 * SharedPreferences file named "session", with the token encrypted through SessionUtil. The
 * constructor restores a stored token only when the stored client id and every scope flag match
 * the requested ones exactly. setAuthResult and clear both write through saveAuthResult, which
 * commits to the file before updating the in-memory fields. checkAccessToken then judges the
 * in-memory values against the current clock.
 */
package com.samsung.android.penup.internal.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Session {
    // For SharedPreferences
    private static String SESSION = "session";
    /**
     * Keys in the "session" file; each scope name below is also its own boolean key recording
     * whether that scope was granted.
     */
    private static String KEY_CLIENT_ID = "client_id";
    private static String KEY_ACCESS_TOKEN = "access_token";
    private static String KEY_EXPIRATION_TIME = "expiration_time";
    private static String SCOPE_READ_MY_RESOURCES = "read_my_resources";
    private static String SCOPE_READ_RESOURCES = "read_resources";
    private static String SCOPE_POST_RESOURCES = "post_resources";
    /**
     * Written by clear() as the client id, so a later load restores nothing unless the caller's
     * client id is itself "-1".
     */
    private static String INVALID_CLIENT_ID = "-1";

    /**
     * A null or empty token, or an expiration not in the future, makes checkAccessToken report
     * false.
     */
    private String mAccessToken = null;
    private long mExpirationTime = -1;
    private Context mContext;

    /**
     * Restores a matching stored session; clientId must be non-null, and scopeList must be
     * non-null whenever the stored client id matches.
     */
    public Session(Context context, String clientId, ArrayList<String> scopeList) {
        mContext = context;
        loadAuthResult(clientId, scopeList);
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    /**
     * expiresIn is in seconds and becomes absolute epoch milliseconds, e.g. 3600 at time T stores
     * T + 3,600,000.
     */
    public void setAuthResult(String clientId, ArrayList<String> scopeList, String accessToken, long expiresIn) {
        long expirationTime = System.currentTimeMillis() + expiresIn * 1000;

        saveAuthResult(clientId, scopeList, accessToken, expirationTime);
    }

    /**
     * An expiration equal to the current time already counts as expired.
     */
    public synchronized boolean checkAccessToken() {
        boolean valid = true;

        if (mAccessToken == null || mAccessToken.equals("") || mExpirationTime <= System.currentTimeMillis()) {
            valid = false;
        }

        return valid;
    }

    public void clear() {
        // Passing a null scope list leaves the stored scope flags as they were; the -1 expiration
        // alone makes checkAccessToken return false.
        saveAuthResult(INVALID_CLIENT_ID, null, "", -1);
    }

    private synchronized void saveAuthResult(String clientId, ArrayList<String> scopeList,
                                             String accessToken, long expirationTime) {
        // All values go through one editor and are committed together, and only then are the
        // in-memory fields updated.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SESSION, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(KEY_CLIENT_ID, clientId);

        // With a null list no flags are written, so earlier flags stay in the file.
        if (scopeList != null) {
            setSharedPreferences(editor, scopeList, SCOPE_READ_MY_RESOURCES);

            setSharedPreferences(editor, scopeList, SCOPE_READ_RESOURCES);

            setSharedPreferences(editor, scopeList, SCOPE_POST_RESOURCES);
        }

        try {
            // getBytes throws only for an unsupported charset; in that case the token key keeps
            // its old value while the in-memory token still changes below.
            editor.putString(KEY_ACCESS_TOKEN, SessionUtil.encrypt(mContext, accessToken.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        editor.putLong(KEY_EXPIRATION_TIME, expirationTime);

        editor.commit();

        mAccessToken = accessToken;
        mExpirationTime = expirationTime;
    }

    /**
     * Each scope is stored as an explicit true or false so the load comparison sees a definite
     * value for all three.
     */
    private void setSharedPreferences(SharedPreferences.Editor editor, ArrayList<String> scopeList, String scope) {
        if (scopeList.contains(scope)) {
            editor.putBoolean(scope, true);
        } else {
            editor.putBoolean(scope, false);
        }
    }

    /**
     * Checks the client id, then each scope flag, stopping at the first mismatch; on any mismatch
     * the fields keep their no-session defaults.
     */
    private synchronized void loadAuthResult(String clientId, ArrayList<String> scopeList) {
        SharedPreferences sharedPreferences;
        try {
            sharedPreferences = mContext.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
        } catch (NullPointerException e) {
            throw e;
        }

        boolean valid = true;

        if (sharedPreferences != null) {
            // A missing client id entry reads as an empty string and so fails the match for any
            // non-empty clientId.
            String selectedClientId = sharedPreferences.getString(KEY_CLIENT_ID, "");

            if (!clientId.equals(selectedClientId)) {
                valid = false;
            }

            if (valid == true && !checkSharedPreferences(sharedPreferences, scopeList, SCOPE_READ_MY_RESOURCES)) {
                valid = false;
            }

            if (valid == true && !checkSharedPreferences(sharedPreferences, scopeList, SCOPE_READ_RESOURCES)) {
                valid = false;
            }

            if (valid == true && !checkSharedPreferences(sharedPreferences, scopeList, SCOPE_POST_RESOURCES)) {
                valid = false;
            }

            if (valid == true) {
                String encryptedValue = sharedPreferences.getString(KEY_ACCESS_TOKEN, "");

                mAccessToken = SessionUtil.decrypt(mContext, encryptedValue);
                // A missing expiration reads as -1, which checkAccessToken treats as expired.
                mExpirationTime = sharedPreferences.getLong(KEY_EXPIRATION_TIME, -1);
            }
        }
    }

    /**
     * True when the stored flag and the list agree; a missing flag reads as false, e.g. stored
     * post_resources true while the list lacks it returns false and blocks restoring.
     */
    private boolean checkSharedPreferences(SharedPreferences sharedPreferences, ArrayList<String> scopeList, String scope) {
        boolean valid = true;

        if (sharedPreferences.getBoolean(scope, false)) {
            if (!scopeList.contains(scope)) {
                valid = false;
            }
        } else {
            if (scopeList.contains(scope)) {
                valid = false;
            }
        }

        return valid;
    }
}
