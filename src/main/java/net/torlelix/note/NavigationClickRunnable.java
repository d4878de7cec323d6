/*
 * When run, calls the page script OnClickNavigation in the WebView with the stored URL, escaped
 * into a single-quoted JavaScript string.
 */
package net.torlelix.note;

import android.webkit.WebView;

class NavigationClickRunnable implements Runnable {
	private final String url;
	private final WebView webView;
	
	NavigationClickRunnable(String url, WebView webView) {
		this.url = url;
		this.webView = webView;
	}
	
	@Override
	public void run() {
		String cmd = "javascript:OnClickNavigation('" + jsLiteral(url) + "')";
		webView.loadUrl(cmd);
	}
	
	private static String jsLiteral(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}
}
