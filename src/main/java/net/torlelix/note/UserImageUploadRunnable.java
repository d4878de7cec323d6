/*
 * When run, reports a finished image upload to the page by calling OnUserImageUploadFinish with
 * the file name, width and height, each escaped into a single-quoted JavaScript string.
 */
package net.torlelix.note;

import android.webkit.WebView;

class UserImageUploadRunnable implements Runnable {
	private final String fileName;
	private final String width;
	private final String height;
	private final WebView webView;
	
	UserImageUploadRunnable(String fileName, String width, String height, WebView webView) {
		this.fileName = fileName;
		this.width = width;
		this.height = height;
		this.webView = webView;
	}
	
	@Override
	public void run() {
		String cmd = "javascript:OnUserImageUploadFinish('" + jsLiteral(fileName) + "','" + jsLiteral(width) + "','" + jsLiteral(height) + "')";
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
