/*
 * Wraps an output stream, forwards each write unchanged, and after every write reports the running
 * total of bytes written so far to a progress listener.
 */
package net.torlelix.note.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	private final ProgressListener listener;
	private long bytesWritten;
	
	public CountingOutputStream( final OutputStream out, final ProgressListener listener ) {
	    super(out);
	    this.listener = listener;
	    bytesWritten = 0;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
	    out.write(buffer, offset, length);
	    // The listener gets the cumulative count rather than the chunk size, and it is called on
	    // whatever thread is doing the writing.
	    bytesWritten += length;
	    listener.onProgress(bytesWritten);
	}

	@Override
	public void write(int oneByte) throws IOException {
	    out.write(oneByte);
	    bytesWritten++;
	    listener.onProgress(bytesWritten);
	}
}
