/*
 * Routes web view navigation and shows a loading dialog while pages load. Deep links (intent:,
 * kakaolink and Line message URLs) become ACTION_VIEW intents launched in another app. Ordinary
 * URLs are loaded only when their host belongs to the app's server. A page start shows the dialog,
 * a finish or error hides it, and errors also go to an optional WebErrorListener. After release
 * the dialog and listener are dropped, so later loading calls do nothing.
 */
package net.torlelix.note;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class NoteWebClient extends WebViewClient
{

    private Context context;
    private final String tag = "NoteWebClient";
    /**
     * isAppHost compares this against a lowercased host, so it must stay lowercase.
     */
    private final String APP_HOST = "web.notes.example";
    
    private final String INTENT_SCHEME = "intent:";
    private final String KAKAOLINK_SCHEME = "kakaolink";
    private final String LINE_SCHEME = "http://line.me/R/msg/";
    /**
     * Text after "intent:" up to this marker becomes the URI the intent views.
     */
    private final String INTENT_PROTOCOL = "#Intent;";
    
    private final String SCHEME = "scheme=";
    private final String PACKAGE = "package=";
    
    /**
     * Created in the constructor and nulled only by release, after which the show and hide calls
     * skip it.
     */
    private LoadingDialog loadingDialog;
    
    private WebErrorListener listener;

    public NoteWebClient(Context context)
    {
        this.context = context;

        loadingDialog = new LoadingDialog(context);
    }
    
    public void setListener(WebErrorListener listener) {
		this.listener = listener;
	}

    /**
     * Returns true when the navigation is handled here: a deep link was launched, or an ordinary
     * URL was loaded or dropped. Returns false only when no app accepts a deep link, so the web
     * view loads it itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	ServerConfig.logError(tag, "[c] shouldOverrideUrlLoading :" + url);

        boolean isLineDeeplinkUrl = url.startsWith(LINE_SCHEME);
        boolean isKakaoDeeplinkUrl = url.startsWith(KAKAOLINK_SCHEME);
        if (url.startsWith(INTENT_SCHEME) || isKakaoDeeplinkUrl || isLineDeeplinkUrl)
        {         		
            // hand deep links over to the target app instead of loading them in the web view
            String defaultURL;
            // The same start offset, the length of "intent:", is used for all three link kinds.
            int start = INTENT_SCHEME.length();
            int end = url.indexOf(INTENT_PROTOCOL);
            
            // Without the marker the whole URL is kept, so a Line message URL stays an http URL.
            if (end < 0) {
                Log.d(tag, "Url has not INTENT_PROTOCOL");
                defaultURL = url;
            } else {
                    defaultURL = url.substring(start, end);
            }
            
            if (url.contains(SCHEME)) { 
                int targetStart = url.indexOf(SCHEME) + SCHEME.length();
                // If no semicolon follows, the value runs to the end of the URL.
                int targetEnd = url.indexOf(";", targetStart); 
                String targetHost = url.substring(targetStart, targetEnd < 0 ? url.length() : targetEnd);
                
                defaultURL = targetHost + ":" + defaultURL;
                
            } 
            
            try
            {
                Intent goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultURL));
                // An explicit package= value takes priority over the fixed Kakao and Line
                // packages.
                if(url.contains(PACKAGE)) {
                    int packageStart = url.indexOf(PACKAGE) + PACKAGE.length();
                    int packageEnd = url.indexOf(";", packageStart); 
                    String packageName = url.substring(packageStart, packageEnd < 0 ? url.length() : packageEnd);
                    
                    goIntent.setPackage(packageName);
                    
                }
                else if (isKakaoDeeplinkUrl) {
                	goIntent.setPackage("com.kakao.talk");
                }
                else if (isLineDeeplinkUrl) {
                	goIntent.setPackage("jp.naver.line.android");
                }
                
                context.startActivity(goIntent);
                
                return true;
            }
            catch(ActivityNotFoundException e)
            {
            	// Control falls through to return false.
            	Log.d(tag, "The app is not installed.");
            }
                   
        }
        else
        {   
            // URLs on other hosts are not loaded but still return true, so that navigation is
            // dropped.
            if(view != null && isAppHost(url))
                view.loadUrl(url);

            return true;
        }
        return false;
    }

    private boolean isAppHost(String url)
    {
        // URLs without an authority, such as "about:blank", have a null host and are rejected.
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase(Locale.ROOT);
        // The dot prefix lets "m.web.notes.example" match while "xweb.notes.example" does not. The
        // last check also accepts the host of NoteUtils.appServerUrl.
        return host.equals(APP_HOST) || host.endsWith("." + APP_HOST) || host.equals(Uri.parse(NoteUtils.appServerUrl).getHost());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        ServerConfig.logError(tag, "[c] onPageStarted :" + url);
        
        // A dialog that is already visible is not shown again, so repeated starts keep a single
        // dialog.
        showLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        ServerConfig.logError(tag, "[c] onPageFinished :" + url);
        
        hideLoading();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        ServerConfig.logError(tag, "[c] onReceivedError :" + failingUrl);
        
        // The dialog is hidden even when no listener is set.
        hideLoading();
        
        if(listener != null) {
        	listener.onError();
        }
    }

    public void showLoading()
    {
        if(loadingDialog != null && !loadingDialog.isShowing())
        {
            loadingDialog.show();
        }
    }

    public void hideLoading()
    {
        if(loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only the dialog is hidden; the web view keeps loading.
     */
    public void stopLoading()
    {
        hideLoading();
    }

    public void release()
    {
        // After release, errors are no longer reported.
        listener = null;
        
        if(loadingDialog != null)
        {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();

            loadingDialog = null;
        }
    }
}
