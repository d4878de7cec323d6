package net.torlelix.note;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shares a note link to Facebook: loads the share page the web page handed over (the intent's
 * data) in a web view, with a loading dialog while a page loads and an exit button.
 */
public class FacebookShareActivity extends Activity {
	final String tag = "FacebookShareActivity";
	LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_share);

		progressDialog = new LoadingDialog(this);
		findViewById(R.id.btn_facebook_exit).setOnClickListener(new ExitClickListener(this));

		WebView webView = (WebView) findViewById(R.id.webview_facebook);
		webView.setWebViewClient(new FacebookWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getDataString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
