/*
 * Runs the browser sign-in for a PenupClient and reports the outcome to its ConnectionCallback.
 * launchAuthDialog builds the login URL from the client id, the scopes, the token response type,
 * the redirect URL and a fresh state, then loads it in a web view. The web view client watches
 * each navigation for the success or error URL, closes the dialog and calls onConnected or
 * onConnectionFailed.
 */
package com.samsung.android.penup.internal.dialog;

import android.content.DialogInterface;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.PenupError;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.internal.sso.AuthUtil;

/**
 * Signs in on the PEN.UP login page in a web view. The page ends on a redirect to the success URL,
 * whose fragment holds the access token, or to the error URL.
 */
public class AuthDialog extends BaseDialog {
    /**
     * Sent as redirect_uri and matched by prefix, so any fragment or query after it still counts.
     */
    private static final String OAUTH_SUCCESS_URL = "https://apis.penup.com/success";

    private final PenupClient.ConnectionCallback mConnectionCallback;
    /**
     * Set anew on each launch and handed to parseRedirectUrl together with the redirect.
     */
    private String mState;

    public AuthDialog(PenupClient penupClient, PenupClient.ConnectionCallback connectionCallback) {
        super(penupClient);
        mConnectionCallback = connectionCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Canceling, such as with the back key, fails the connection with USER_CANCELED.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConnectionCallback.onConnectionFailed(
                        new ResponseResult(PenupError.getErrorInfo(PenupError.USER_CANCELED)));
            }
        });
    }

    public void launchAuthDialog() {
        mState = AuthUtil.createState();
        StringBuilder sb = new StringBuilder(AuthUtil.OAUTH_LOGIN_URL).append('?');
        AuthUtil.addQueryString(sb, "client_id", mPenupClient.getClientId());
        AuthUtil.addQueryString(sb, "scope", AuthUtil.createScopeList(mPenupClient.getScopeList()));
        AuthUtil.addQueryString(sb, "response_type", "token");
        AuthUtil.addQueryString(sb, "redirect_uri", OAUTH_SUCCESS_URL);
        AuthUtil.addQueryString(sb, "state", mState);
        sb.deleteCharAt(sb.length() - 1);

        WebView webView = new WebView(mContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(OAUTH_SUCCESS_URL)) {
                    dismiss();
                    // The dialog is dismissed before the callback runs; a redirect that
                    // parseRedirectUrl rejects becomes a 3000 failure.
                    if (AuthUtil.parseRedirectUrl(url, mState, mPenupClient))
                        mConnectionCallback.onConnected();
                    else
                        AuthUtil.sendErrorResult(mConnectionCallback, 3000, "The authentication failed.");
                    // True stops the web view from loading the redirect target itself.
                    return true;
                }
                if (url.startsWith(AuthUtil.OAUTH_ERROR_URL)) {
                    dismiss();
                    mConnectionCallback.onConnectionFailed(AuthUtil.parseErrorUrl(url));
                    return true;
                }
                // Any other URL, such as the pages of the login flow, loads normally.
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(sb.toString());
        showDialog();
    }

    public void removeCookie() {
        // Clears every WebView cookie of the app, not only the login page's; null means no
        // completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
