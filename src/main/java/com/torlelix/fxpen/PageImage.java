/*
 * Pairs a path and name with a BufferSlice; release clears the slice's buffer and drops both
 * references.
 */
package com.torlelix.fxpen;

public class PageImage {

	public String path;
	public String name;
	public BufferSlice pageBuffer;
	
	public void release() {
	
		if(this.pageBuffer != null ) {
			
			if(this.pageBuffer.buffer != null ) {
				
				this.pageBuffer.buffer.clear();
				this.pageBuffer.buffer = null;
			}
			
			this.pageBuffer = null;
		}
	}
}
