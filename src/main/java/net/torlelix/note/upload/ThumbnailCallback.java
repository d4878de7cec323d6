/*
 * Results of ThumbnailUpdateThread: onError receives 0 for missing input, 2 for an empty reply,
 * and 3 otherwise.
 */
package net.torlelix.note.upload;

public interface ThumbnailCallback {
	void onStart();
	void onSuccess(final String thumbnailUrl);
	void onError( int errorNum );
}
