/*
 * Plain mutable holder pairing a ByteBuffer reference with two int fields.
 */
package com.torlelix.fxpen;

import java.nio.ByteBuffer;

public class BufferSlice {

	public ByteBuffer buffer;
	public int bufferOffset;
	public int bufferLength;
}
