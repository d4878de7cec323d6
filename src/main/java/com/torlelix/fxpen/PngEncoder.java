package com.torlelix.fxpen;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Class for encoding images in PNG format, either from a Bitmap or from a
 * pixel buffer.
 */
public class PngEncoder {

	// Image data to encode
	protected Bitmap bitmap;
	/**
	 * Only one of bitmap and source is set; a non-null source makes encode read the buffer and
	 * ignore bitmap.
	 */
	protected BufferSlice source;

	// Image parameters
	protected int width;
	protected int height;

	/**
	 * true selects PNG colour type 6 with 4 bytes per pixel; false selects type 2 with 3.
	 */
	protected boolean hasAlpha; // Whether image has pixels with alpha
							 // information
	protected int compressionLevel;

	// Internal buffer to store PNG, can grow automatically
	protected byte[] buffer;
	/**
	 * usedLength is the highest byte written so far and becomes the final length; writePos is
	 * where the next write starts.
	 */
	protected int usedLength;
	protected int writePos;

	// Filter state: recent bytes for the SUB filter, previous row for the UP
	// filter
	protected byte[] leftPixels;
	/**
	 * leftPixels is reallocated, zero-filled, at the start of every chunk of rows; upRow only at
	 * the first chunk.
	 */
	protected byte[] upRow;

	/**
	 * Written as given as the filter byte of every scanline.
	 */
	protected int filterType;
	/**
	 * Set by writeImageData before any filtering: 4 with alpha, else 3.
	 */
	protected int bytesPerPixel;

	// PNG format constants
	protected static final byte[] HEADER_TYPE = new byte[] { 73, 72, 68, 82 };
	/**
	 * Each chunk CRC covers these four type bytes plus the chunk data, never the length field.
	 */
	protected static final byte[] DATA_TYPE = new byte[] { 73, 68, 65, 84 };
	protected static final byte[] END_TYPE = new byte[] { 73, 69, 78, 68 };

	// CRC generation
	protected long crcValue;
	
	/**
	 * Shared by all chunks, so each chunk resets it before updating.
	 */
	private CRC32 crc = new CRC32();

	/**
	 * Create a PngEncoder for a Bitmap.
	 * 
	 * @param bitmap
	 *            The image to encode
	 * @param hasAlpha
	 *            Whether image has transparent pixels or not
	 * @param filterType
	 *            The PNG filter type
	 * @param compressionLevel
	 *            The Zlib compression level
	 */
	public PngEncoder(Bitmap bitmap, boolean hasAlpha, int filterType,
			int compressionLevel) {
		this.bitmap = bitmap;
		this.source = null;
		this.hasAlpha = hasAlpha;

		this.setFilterType(filterType);

		// Check for compression level within range
		if ((compressionLevel >= 0) && (compressionLevel <= 9)) {
			// Levels outside 0..9 are ignored, leaving the default of 0.
			this.compressionLevel = compressionLevel;
		}
	}

	/**
	 * Create a PngEncoder for a pixel buffer.
	 * 
	 * @param source
	 *            The image to encode
	 * @param hasAlpha
	 *            Whether image has transparent pixels or not
	 * @param filterType
	 *            The PNG filter type
	 * @param compressionLevel
	 *            The Zlib compression level
	 */
	public PngEncoder(BufferSlice source, boolean hasAlpha, int filterType,
			int compressionLevel) {
		this.bitmap = null;
		this.source = source;
		this.hasAlpha = hasAlpha;

		this.setFilterType(filterType);

		// Check for compression level within range
		if ((compressionLevel >= 0) && (compressionLevel <= 9)) {
			// Levels outside 0..9 leave the default of 0.
			this.compressionLevel = compressionLevel;
		}
	}

	/**
	 * Encodes a pixel buffer as PNG and saves it to the given path.
	 */
	public static boolean saveBuffer(String path, BufferSlice buffer)
			throws IOException {
		// Opening the file happens before the try, so a failure there throws instead of returning
		// false; close() in finally can also throw.
		PngEncoder encoder = new PngEncoder(buffer);
		FileOutputStream f = new FileOutputStream(path);
		try {
			f.write(encoder.encode());
			f.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			encoder.release();
			f.close();
		}
		return true;
	}

	/**
	 * Encodes a Bitmap as PNG and saves it to the given path.
	 */
	public static boolean saveBitmap(String path, Bitmap bmp)
			throws IOException {
		// Same flow as saveBuffer, with the bitmap as source.
		PngEncoder png = new PngEncoder(bmp);
		FileOutputStream f = new FileOutputStream(path);
		try {
			f.write(png.encode());
			f.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			png.release();
			f.close();
		}
		return true;
	}

	public PngEncoder(BufferSlice source) {
		// Defaults: no alpha channel, no row filter, deflate level 9.
		this(source, false, 0, 9);
	}

	public PngEncoder(Bitmap bitmap) {
		this(bitmap, false, 0, 9);
	}

	/**
	 * After this both sources are null, so a later encode returns null before touching crc.
	 */
	void release() {
		bitmap = null;
		source = null;
		crc = null;
	}

	private boolean hasBuffer() {
		return source != null;
	}
	
	/**
	 * Encode the image to a byte buffer
	 * 
	 * @return The bytes for a PNG file
	 */
	public byte[] encode() {
		// PNG magic bytes
		final byte[] PNG_MAGIC_BYTES = { -119, 80, 78, 71, 13, 10, 26, 10 };

		byte[] encodedImage = null;

		// Returns null when there is no image, including after release().
		if (bitmap == null && source == null)
			return encodedImage;

		if (hasBuffer()) {
			((Buffer) source.buffer).position(0);
			width = source.bufferOffset;
			height = source.bufferLength;

			Log.i("PNGEncoder", "[c] encode() IsHasBuffer - mWidth:" + width + ", mHeight:" + height);

		} else {
			// Store image width and height field
			this.width = this.bitmap.getWidth();
			this.height = this.bitmap.getHeight();
		}

		// Allocate buffer of probable maximum size including headers, scan
		// lines etc.
		// This will grow automatically if needed.
		this.buffer = new byte[width * height + 200];

		// Write PNG magic bytes to buffer
		this.usedLength = 0;
		// The magic bytes take positions 0..7, so IHDR starts at writePos 8.
		this.writePos = this.appendBytes(PNG_MAGIC_BYTES, 0);
		
		// Write IHDR chunk to buffer
		this.writeIhdr();

		// Write IDAT chunk to buffer
		if (this.writeImageData())
		{

			// Write IEND chunk to buffer and truncate buffer to correct size
			// (because we initially allocated far too many bytes)
			this.writeIend();
			// Example: a 100x100 image starts with 10200 bytes of capacity; this drops the unused
			// tail. usedLength equals writePos here because every write is sequential.
			this.buffer = resize(this.buffer, this.usedLength);
		} else {
			this.buffer = null;
		}

		encodedImage = this.buffer;
		return encodedImage;
	}

	/**
	 * Sets the scanline filter type: 0 - none, 1 - sub, 2 - up. Values above 2
	 * select no filter.
	 * 
	 * @param filterType
	 *            The PNG filter type
	 */
	public void setFilterType(int filterType) {
		this.filterType = 0;
		// Only values above 2 fall back to 0; any smaller value, negatives included, is stored as
		// given.
		if (filterType <= 2) {
			this.filterType = filterType;
		}
	}

	/**
	 * Write IHDR chunk to output stream. The IHDR chunk defines the PNG image,
	 * its type, and the properties.
	 * 
	 */
	protected void writeIhdr() {
		// Length has fixed value 13 for IHDR chunk
		int length = 13;
		// 13 data bytes = 4 width + 4 height + 5 single bytes. start points just past the length
		// field, so the CRC covers only type and data.
		int start = this.writeInt(length, this.writePos);
		this.writePos = start;
		this.writePos = this.appendBytes(PngEncoder.HEADER_TYPE, writePos);

		// Write width and height
		this.writePos = this.writeInt(this.width, this.writePos);
		this.writePos = this.writeInt(this.height, this.writePos);

		// Write bit depth (8 = a byte per channel), color type (2 = RGB
		// triplet, 6 = RGBA), and compression,
		// filter and interlace types (all must be 0)
		this.writePos = this.writeByte(8, this.writePos);
		this.writePos = this.writeByte(this.hasAlpha ? 6 : 2, this.writePos);
		this.writePos = this.writeByte(0, this.writePos);
		this.writePos = this.writeByte(0, this.writePos);
		this.writePos = this.writeByte(0, this.writePos);

		// Write CRC (calculated over type bytes and data bytes)
		this.crc.reset();
		// Example: 4 type bytes + 13 data bytes gives writePos - start = 17.
		this.crc.update(this.buffer, start, this.writePos - start);
		this.crcValue = this.crc.getValue();
		
		// The cast keeps the low 32 bits of the CRC, written big-endian.
		this.writePos = this.writeInt((int) this.crcValue, this.writePos);
	}
	
	/**
	 * Write the image data into the buffer, using an IDAT chunk
	 */
	protected boolean writeImageData() {
		int imgWidth = this.width;
		int imgHeight = this.height;
		// Counts bitmap rows already read, top-down.
		int irowStart = 0;

		// Calculate bytes per pixel in image
		this.bytesPerPixel = this.hasAlpha ? 4 : 3;
		
		// One Deflater across all row chunks, so every row ends up in a single zlib stream inside
		// one IDAT chunk.
		Deflater compresser = new Deflater(this.compressionLevel);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		DeflaterOutputStream dos = new DeflaterOutputStream(baos, compresser);

		// Source buffer holds 4 bytes per pixel, read from the last row upwards
		byte[] buffer;
		if (hasBuffer()) {
			// array() needs an array-backed buffer and throws otherwise; every index below is
			// shifted by arrayOffset.
			buffer = source.buffer.array();
		} else {
			buffer = null;
		}
		int bufferOffset;
		if (hasBuffer()) {
			bufferOffset = source.buffer.arrayOffset();
		} else {
			bufferOffset = 0;
		}

		Log.i("PNGEncoder", "[c] .array() writeImageData()+");

		if (buffer != null) {
			Log.i("PNGEncoder", "[c] .array() writeImageData() - " + buffer.length + ", " + 
					source.buffer.arrayOffset() + ", " + source.buffer.capacity());
		}
		
		int ylen;
		// imgHeight counts rows still to encode. Example: width 100 without alpha gives 32767 /
		// 400 = 81 rows per pass; a row wider than that still takes one row. A zero width throws
		// ArithmeticException.
		for (; imgHeight > 0; imgHeight -= ylen) {
			// Rows per chunk, keeping each chunk below 32 KB of scanline data
			ylen = Math.max(Math.min(32767 / (imgWidth * (bytesPerPixel + 1)), imgHeight), 1);
			
			int[] pixels = null;
			
			if (!hasBuffer()) {
				// getPixels returns ARGB ints, top-down from irowStart.
				pixels = new int[imgWidth * ylen];
				bitmap.getPixels(pixels, 0, imgWidth, 0, irowStart, imgWidth, ylen);
			}
			
			// One filter byte per row: 100x81 RGB gives 100*81*3 + 81 = 24381 bytes.
			byte[] rgbs = new byte[imgWidth * ylen * bytesPerPixel + ylen];

			if (filterType == 1)
				leftPixels = new byte[16];
			if (filterType == 2 && irowStart == 0)
				upRow = new byte[imgWidth * bytesPerPixel];

			int k = 0;

			int rgbIdx = 1;
			for (int i = 0; i < ylen; i++) {
				// Buffer rows go bottom-up: the first pass emits rows imgHeight-1 down to
				// imgHeight-ylen, so the image is flipped vertically against the buffer. The
				// bitmap path is not flipped.
				int org_pos = imgHeight - (i + 1);

				for (int j = 0; j < imgWidth; j++) {
					// Since j < imgWidth this holds only at j == 0, once per row.
					if (j % imgWidth == 0) {
						// filter type byte at the start of each scanline
						rgbIdx = k + 1;
						rgbs[k++] = (byte)filterType;
					}
					
					// Bytes go out as R, G, B, then A when hasAlpha.
					if (!hasBuffer()) {
						rgbs[k++] = (byte)((pixels[imgWidth * i + j] >> 16) & 0xFF);
						rgbs[k++] = (byte)((pixels[imgWidth * i + j] >> 8) & 0xFF);
						rgbs[k++] = (byte)((pixels[imgWidth * i + j]) & 0xFF);
						if (hasAlpha)
							rgbs[k++] = (byte)((pixels[imgWidth * i + j] >> 24) & 0xFF);
					} else {
						if (!hasBuffer())
							return false;
						// The buffer always holds 4 bytes per pixel; without alpha the fourth is
						// skipped.
						rgbs[k++] = buffer[(imgWidth * org_pos + j) * 4 + bufferOffset];
						rgbs[k++] = buffer[(imgWidth * org_pos + j) * 4 + bufferOffset + 1];
						rgbs[k++] = buffer[(imgWidth * org_pos + j) * 4 + bufferOffset + 2];
						if (hasAlpha)
							rgbs[k++] = buffer[(imgWidth * org_pos + j) * 4 + bufferOffset + 3];
					}

					// Filtering runs in place once the whole row is written; rgbIdx is the row's
					// first pixel byte, just after its filter byte.
					if (j % imgWidth == imgWidth - 1 && filterType != 0) {// last point
						if (filterType == 1) {
							filterSub(rgbs, rgbIdx, imgWidth);
						}

						if (filterType == 2) {
							filterUp(rgbs, rgbIdx, imgWidth);
						}
					}
				}
			}
			
			try {
				dos.write(rgbs, 0, k);
			} catch (IOException e) {
				e.printStackTrace();
			}

			irowStart += ylen;
		}

		if (dos != null) {
			try {
				// Closing finishes the deflate stream; toByteArray before this would return
				// incomplete data.
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		compresser.end();

		byte[] compressedLines = baos.toByteArray();
		int len = compressedLines.length;

		this.crc.reset();
		// Chunk layout is length, type, data, CRC.
		this.writePos = this.writeInt(len, this.writePos);
		this.writePos = this.appendBytes(PngEncoder.DATA_TYPE, this.writePos);
		this.crc.update(PngEncoder.DATA_TYPE);
		// Grows the buffer when the compressed data exceeds the initial capacity.
		this.writePos = this.appendSlice(compressedLines, len, this.writePos);
		this.crc.update(compressedLines, 0, len);
		this.crcValue = this.crc.getValue();

		// Write CRC
		this.writePos = this.writeInt((int) this.crcValue, this.writePos);

		if (baos != null) {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("PNGEncoder", "[c] .array() writeImageData()-");
		
		return true;
	}

	/**
	 * Write the image trailer (IEND chunk).
	 */
	protected void writeIend() {
		// Write IEND chunk length
		this.writePos = this.writeInt(0, this.writePos);

		// Write tag
		this.writePos = this.appendBytes(PngEncoder.END_TYPE, this.writePos);
		// Write CRC
		this.crc.reset();
		this.crc.update(PngEncoder.END_TYPE);
		this.crcValue = this.crc.getValue();
		this.writePos = this.writeInt((int) this.crcValue, this.writePos);

	}

	/**
	 * Copy buffer into a new array of the specified size.
	 * 
	 * @param buffer
	 *            Byte array
	 * @param size
	 *            The required size of the new array
	 * @return An array of the required size, containing the same data copied
	 *         from buffer
	 */
	protected byte[] resize(byte[] buffer, int size) {
		byte[] buf = new byte[size];
		System.arraycopy(buffer, 0, buf, 0, Math.min(buffer.length, size));
		return buf;
	}

	/**
	 * Copy the specified byte array into the internal buffer at the particular
	 * offset and returns the continuous position after them in the buffer. The
	 * buffer will be enlarged if needed.
	 * 
	 * @param array
	 *            The byte array to append
	 * @param offset
	 *            Where to place the data in the internal buffer
	 * @return New offset in buffer (directly after written data)
	 */
	protected int appendBytes(byte[] array, int offset) {
		// A high-water mark, so a write at an earlier offset never shrinks it.
		this.usedLength = Math.max(this.usedLength, array.length + offset);

		// Enlarge the buffer if needed
		if (array.length + offset > this.buffer.length) {
			// Growing by max(1000, length) is enough only while offset <= buffer.length, which
			// holds because writes are contiguous.
			this.buffer = this.resize(this.buffer,
					this.buffer.length + Math.max(1000, (array.length)));
		}
		System.arraycopy(array, 0, this.buffer, offset, array.length);

		return (array.length) + offset;
	}

	/**
	 * Copy the first bytecount bytes of the specified array into the internal
	 * buffer at the particular offset and returns the continuous position after
	 * them in the buffer. The buffer will be enlarged if needed.
	 * 
	 * @param array
	 *            The byte array to append
	 * @param bytecount
	 *            The count of bytes in the array to write
	 * @param offset
	 *            Where to place the data in the internal buffer
	 * @return New offset in buffer (directly after written data)
	 */
	protected int appendSlice(byte[] array, int bytecount, int offset) {
		this.usedLength = Math.max(this.usedLength, offset + bytecount);

		// Enlarge the buffer if needed
		if (bytecount + offset > this.buffer.length) {
			this.buffer = this.resize(this.buffer,
					this.buffer.length + Math.max(1000, bytecount));
		}
		// Copies from index 0; bytecount must not exceed array.length.
		System.arraycopy(array, 0, this.buffer, offset, bytecount);

		return bytecount + offset;
	}

	/**
	 * Write an array of four bytes to the internal buffer, representing value
	 * of the specified int value
	 * 
	 * @param value
	 *            Value to write
	 * @param offset
	 *            Where in the internal buffer to start storing the value
	 * @return New offset in buffer (directly after written data)
	 */
	protected int writeInt(int value, int offset) {
		// Big-endian: 13 becomes 00 00 00 0D.
		byte[] array = new byte[] { (byte) ((value >> 24) & 0xFF),
				(byte) ((value >> 16) & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) (value & 0xFF) };

		return this.appendBytes(array, offset);
	}

	/**
	 * Write a single byte to the output buffer
	 * 
	 * @param value
	 *            Value to write
	 * @param offset
	 *            Where in the internal buffer to start storing the value
	 * @return New offset in buffer (directly after written data)
	 */
	protected int writeByte(int value, int offset) {
		// Only the low 8 bits of value are kept.
		byte[] array = new byte[] { (byte) value };
		return this.appendBytes(array, offset);
	}

	/**
	 * Works in place on one row starting at offset; the row's first pixel stays as is, later bytes
	 * become differences against bytes kept in leftPixels.
	 */
	protected void filterSub(byte[] rgbs, int offset, int rowLen) {
		final int byteSize = bytesPerPixel;
		int sp = byteSize;
		int k = 0;
		System.arraycopy(rgbs, offset, leftPixels, 0, byteSize);
		for (int m = offset + byteSize; m < offset + rowLen * byteSize; m++) {
			leftPixels[sp] = rgbs[m];
			int tmp = (int) rgbs[m] - (int) leftPixels[k];
			rgbs[m] = (byte) (tmp % 256);
			sp += 1;
			sp %= 15;
			k += 1;
			k %= 15;
		}
	}

	/**
	 * Each byte becomes its difference from the same byte of the previous row; upRow then holds
	 * this row's original bytes.
	 */
	protected void filterUp(byte[] rgbs, int offset, int rowLen) {
		final int byteSize = bytesPerPixel;

		for (int m = 0; m < rowLen * byteSize; m++) {
			byte tmp0 = rgbs[offset + m];
			rgbs[offset + m] = (byte) (((int) rgbs[offset + m] - (int) upRow[m]) % 256);
			upRow[m] = tmp0;
		}
	}

}
