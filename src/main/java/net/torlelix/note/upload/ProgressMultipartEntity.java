/*
 * A multipart entity whose body is serialized through a CountingOutputStream, so the listener sees
 * cumulative byte counts while HttpClient writes the request.
 */
package net.torlelix.note.upload;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;
	
	public ProgressMultipartEntity( final ProgressListener listener ) {
	    super();
	    this.listener = listener;
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
	    // A fresh counter is made on each writeTo call, so writing the body again restarts the
	    // count at zero.
	    super.writeTo(new CountingOutputStream(outstream, this.listener));
	}
}
