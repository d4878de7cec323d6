/*
 * When run, calls the script function OnNoteDownloadFinish in the held WebView page through a
 * javascript: URL.
 */
package net.torlelix.note;

import android.webkit.WebView;

class NoteDownloadFinishRunnable implements Runnable {
	private final WebView webView;
	
	NoteDownloadFinishRunnable(WebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void run() {
		webView.loadUrl("javascript:OnNoteDownloadFinish()");
	}
}
