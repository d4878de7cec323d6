/*
 * Hooks for UploadTask: shouldContinue can veto an upload before it starts, onUploaded's answer
 * decides success, and the rest report percent, failure codes, cancellation and the final URL.
 */
package net.torlelix.note.upload;

public interface UploadCallback {
	boolean shouldContinue();
	void onProgress(final int percent);
	void onStart();
	boolean onUploaded(final String url, final String filename);
	void onFailure( int errorNum );
	void onCancelled();
	void onFinished(final String url, final String filename);
}
