package com.torlelix.fxpen;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Fixed 1024-byte header: version then count as big-endian ints, the rest zero.
 */
public class DataHeader {

	/**
	 * header buffer size. this app use 1024 byte buffer for header.
	 */
	private static final int HEADER_BUFFER_SIZE = 1024;

	/**
	 * data file version
	 */
	private int version;

	/**
	 * item count stored in the header.
	 */
	private int count;
	
	public DataHeader() {
		/**
		 * default version is 0x04
		 */
		this.version = 0x04;
		this.count = 0;	
	}
	
	public DataHeader(byte[] buffer) {
		// A wrong-size buffer leaves version and count at 0, not the default 0x04.
		if (buffer.length != HEADER_BUFFER_SIZE) {
			/**
			 * invalid buffer size
			 */
			Log.e("DataFileManager", "ERROR[DataHeader] :: wrong header size");
			return;
		}
		
		/**
		 * buffer setup.
		 */		
		parse(buffer);
	}

	/**
	 * setup from header buffer.
	 * @param buffer header buffer from file.
	 */
	private void parse(byte[] buffer) {
		// ByteBuffer defaults to big-endian, matching toBytes().
		ByteBuffer mBuffer = ByteBuffer.wrap(buffer);
		
		//HEADER SECTION
		this.version = mBuffer.getInt();				
		this.count = mBuffer.getInt();
				
	}

	public byte[] toBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_BUFFER_SIZE);

		buffer.putInt(this.version);		
		buffer.putInt(this.count);
		// Bytes 8..1023 stay zero.
		return buffer.array();
	}

	// ////////////////// getter & setter /////////////////////
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
