/*
 * Callbacks for the three outcomes of an upload: success, cancellation or failure.
 */
package net.torlelix.note;

public interface UploadListener
{
	void onUploadSucceeded();

	void onUploadCancelled();

	void onUploadFailed();
}
