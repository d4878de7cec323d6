/*
 * Ties the web view's load callbacks to the share activity's progress dialog. A start shows the
 * dialog and a finish dismisses it. Both checks guard against a null dialog and against its
 * current state, so a repeated start does not show it twice and a finish with no dialog showing
 * does nothing.
 */
package net.torlelix.note;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the progress dialog while a page of the share web view is loading.
 */
class FacebookWebViewClient extends WebViewClient {

    final FacebookShareActivity activity;

    FacebookWebViewClient(FacebookShareActivity activity) {
       this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The base WebViewClient handling runs before the dialog is touched.
        super.onPageStarted(view, url, favicon);
        ServerConfig.logDebug(activity.tag, "onPageStarted :" + url);
        if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
            activity.progressDialog.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        ServerConfig.logDebug(activity.tag, "onPageFinished :" + url);
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
