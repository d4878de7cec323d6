package net.torlelix.note;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

/**
 * Shows one document page of the app's server (Agreement, Privacy, License), named by the "Title"
 * extra, at {app}/{language}/{Title}. The page reports its title and action bar mode through the
 * "AndroidNote" bridge; the close button finishes, the back button steps back in the page, the
 * refresh button refreshes it.
 */
public class InfoWebActivity extends Activity implements ActionBarListener {
	static final String TAG = "InfoWebActivity";

	Handler handler = new InfoWebHandler(this);
	ActionBarLayout actionBar;
	WebView webView;
	private NoteWebClient webViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_note_web);

		String title = getIntent().getStringExtra("Title");
		Log.i(TAG, "onCreate() - title : " + title);

		actionBar = (ActionBarLayout) findViewById(R.id.actionbar);
		actionBar.setListener(this);
		actionBar.setActionBarState(NoteWebFragment.actionBarMenuClose, "", 0);

		NoteScriptInterface scriptInterface = new NoteScriptInterface(this);
		scriptInterface.SetNoteScriptListener(new InfoWebListener(this));

		webViewClient = new NoteWebClient(this);
		webView = (WebView) findViewById(R.id.webview_main);
		webView.setWebViewClient(webViewClient);
		webView.addJavascriptInterface(scriptInterface, scriptInterface.GetInterfaceName());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(NoteUtils.appServerUrl + "/" + getResources().getConfiguration().locale.getLanguage() + "/" + title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		webViewClient.release();
	}

	@Override
	public void onLeftButtonClick(int actionBarMode) {
		if (actionBarMode == NoteWebFragment.actionBarBackType)
			NoteScriptInterface.RequestOnClickNavigation(webView, "back");
		else
			finish();
	}

	@Override
	public void onRightButtonClick(int actionBarMode) {
		if (actionBarMode == NoteWebFragment.actionBarRefreshType)
			NoteScriptInterface.RequestOnClickNavigation(webView, "refresh");
	}
}
