/*
 * Callback run by NoteWebClient after a page load error, once the loading dialog is hidden.
 */
package net.torlelix.note;

public interface WebErrorListener {
	public void onError();
}
