/*
 * Receives the cumulative number of bytes written so far, as counted by CountingOutputStream.
 */
package net.torlelix.note.upload;

public interface ProgressListener {
	void onProgress( final long bytes );
}
