/*
 * Reads and writes a page's scene objects (images, text boxes and strokes) as one binary data
 * file. Writing builds records in a direct ByteBuffer and flushes it to a FileChannel whenever the
 * next record would not fit. Reading maps the file region by region, rebuilds each object into a
 * DataManager, and then loads the separate page-info file. Both directions use the same record
 * layout: a header, then for each object a 4-byte object id, a 4-byte record size, and a body
 * chosen by that id (3 image, 4 text, anything else a stroke). Progress and failures are reported
 * through listener callbacks, with one numeric mode code for each failure case.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DataFileManager {
	
	private static final String TAG = "DataFileManager";
	
	/**
	 * Used only when loading, to measure and construct text objects.
	 */
	private Context context;
	/**
	 * Set by savePageData when it first sees the thread's interrupt flag, and cleared again at the
	 * start of each save and after the flag is restored on the normal return path; exception paths
	 * return before that reset.
	 */
	private boolean interrupted = false;
	
	public DataFileManager(Context context) {
		this.context = context;
	}
	
	public boolean isInterrupted() {
		return interrupted;
	}
	
	/**
	 * Widens to long so both overloads share one comparison.
	 */
	public boolean needsBytes(ByteBuffer buffer, int bytes) {
		return needsBytes(buffer, (long) bytes);
	}
	
	/**
	 * True when more than the bytes between position and limit are needed, so the caller must
	 * flush or refill before putting or getting that many bytes.
	 */
	public boolean needsBytes(ByteBuffer buffer, long bytes) {
		return (bytes > buffer.remaining());	
    }
	
	/**
	 * Writes a file that holds only a version-4 header with a count of zero, i.e. a page with no
	 * objects; static, so no Context is needed. Any failure to open or write returns false, and
	 * errors on close are only printed.
	 */
	public static boolean createNewDataFile(File targetFile) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(targetFile);
			DataHeader header = new DataHeader();
			header.setVersion(4);
			header.setCount(0);

			output.write(header.toBytes());
			
			return true;
		} catch(FileNotFoundException e) {		
			Log.e(TAG, "ERROR[CreateNewDataFile] :: FileNotFoundException");
			e.printStackTrace();
			return false;
		} catch(IOException e) {
			Log.e(TAG, "ERROR[CreateNewDataFile] :: IOException");
			e.printStackTrace();
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Serializes itemList to targetFile and then writes the page info to pagePath; returns false
	 * on any reported failure, with mode 1 or 2 for null arguments and 3, 4 or 5 for open, I/O or
	 * out-of-memory errors.
	 */
	@SuppressWarnings("deprecation")
	public boolean savePageData(File targetFile, ArrayList<SceneObject> itemList, 
			String pagePath, NoteDocument info, boolean isSaveAs, ToolListener callback){
		if (targetFile == null || itemList == null) {
			if(callback != null) {
				if(targetFile == null) {
					Log.e(TAG, "SavePageData(), file is null");
					callback.onModeChanged(1);
				}
				if(itemList == null) {
					Log.e(TAG, "SavePageData(), dataList is null");
					callback.onModeChanged(2);
				}
			}
			return false;
		}
		
		// Reset so an interruption seen by an earlier save does not carry over into this one.
		interrupted = false;
		long savingTime = System.currentTimeMillis();
		
		FileOutputStream output = null;
		FileChannel outputChannel = null;
		
		try {	
			// A 256 KB staging buffer; a record larger than this gets a buffer of exactly its own
			// size instead.
			int bufferSize = 1024 * 256;
			int size = 0;
			output = new FileOutputStream(targetFile);
			outputChannel = output.getChannel();		
			ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
						
			size = itemList.size();
			if (callback != null) {
				callback.onSizeChanged(size);
			}
			
			DataHeader header = new DataHeader();
			header.setVersion(4);
			header.setCount(size);
			// The header goes first and records the item count, which the loader uses as its loop
			// bound.
			buffer.put(header.toBytes());
			
			SceneObject pageItem = null;
			Stroke stroke = null;
			ImageData imageData = null;
			
			ArrayList<FloatBuffer> pointFloatBufferList = null;
			ArrayList<VertexBuffer> pointList = null;
		
			int objectId;
			boolean bPrintLog = true;
			
			for (int i = 0; i < size; i++) {
				pageItem = itemList.get(i);
				objectId = pageItem.getObjectId();

				// Check whether this buffer has enough space to write
				int allocationId = 4;
				// The 4-byte object id is checked on its own, so a flush can happen between the id
				// and its record; the file stays contiguous because both parts are written in
				// order.
				if (needsBytes(buffer, allocationId)) {
					buffer.flip();
					outputChannel.write(buffer);
					buffer = ByteBuffer.allocateDirect(bufferSize);
				}
				// Put Stroke or Image Id
				buffer.putInt(objectId);

				// Image positions and sizes are divided by the screen scale factors, and the
				// loader multiplies them back.
				if (objectId == 3) {
					imageData = (ImageData) pageItem;
					
					String imagePath = imageData.getImagePath();
					float x = imageData.getPosX() / FxUtils.getScaleX();
					float y = imageData.getPosY() / FxUtils.getScaleY();
					float width = imageData.getWidth() / FxUtils.getScaleX();
					float height = imageData.getHeight() / FxUtils.getScaleY();
					float rotation = imageData.getRotation();

					// ImageRecord : Path Length (4 bytes), Path (?), Position and Rotation (4 x 5 bytes)
					int recordSize = 4 + imagePath.getBytes().length + (4 * 5);
					// The record size excludes its own 4-byte prefix, so 4 is added; for a 5-byte
					// path, recordSize = 4 + 5 + 20 = 29 and 33 bytes are needed.
					allocationId = 4 + recordSize;
					if (needsBytes(buffer, allocationId)) {
						// Picks max(needed, 256 KB): a 300,000-byte record gets a 300,000-byte
						// buffer, while a 33-byte one gets a fresh 256 KB buffer.
						int allocationSize = (int) (bufferSize < allocationId ? allocationId : bufferSize);
						buffer.flip();
						outputChannel.write(buffer);
						buffer = ByteBuffer.allocateDirect(allocationSize);
					}

					buffer.putInt(recordSize);
					buffer.putInt(imagePath.getBytes().length);
					buffer.put(imagePath.getBytes());
					buffer.putFloat(x);
					buffer.putFloat(y);
					buffer.putFloat(width);
					buffer.putFloat(height);
					buffer.putFloat(rotation);
					
				} else if (objectId == 4) {
					TextData textData = (TextData) pageItem;
					String fontPath = textData.getFontPath();
					boolean useDefaultFont = false;
					// Starts at 4 for the length prefix; a null font path is written as length 0,
					// which the loader reads back as a null path (default font).
					int fontPathSize = 4;
					if (fontPath != null) {
						fontPathSize += fontPath.getBytes().length;
						useDefaultFont = false;
					} else {
						useDefaultFont = true;
					}
					int textSize = textData.getTextSize();
					byte[] styles = { (byte) (textData.isBold() ? 1 : 0),
									  (byte) (textData.isItalic() ? 1 : 0),
								      (byte) (textData.isUnderline() ? 1 : 0) };
					int color = textData.getColor();
					String text = textData.getText();
					int textLen = text.getBytes().length;
					float x = textData.getX();
					float y = textData.getY();
					float width = textData.getWidth();
					float height = textData.getHeight();
					float rotation = textData.getRotation();

					// TextRecord : Path Length (4 bytes), Path (? bytes), TextSize (4 bytes), Styles (3 bytes),
					// Color (4 bytes), Text Len (4 bytes), Text (? bytes), Position and Rotation (4 x 5 bytes)
					int recordSize = fontPathSize + 4 + 1 + 1 + 1 + 4 + 4 + textLen + (4 * 5);
					// Example: a 10-byte font path and 5-byte text give recordSize = 14 + 4 + 3 +
					// 4 + 4 + 5 + 20 = 54, so 58 bytes are needed.
					allocationId = 4 + recordSize;
					if (needsBytes(buffer, allocationId)) {
						int allocationSize = (int) (bufferSize < allocationId ? allocationId : bufferSize);
						buffer.flip();
						outputChannel.write(buffer);
						buffer = ByteBuffer.allocateDirect(allocationSize);
					}

					buffer.putInt(recordSize);
					if (useDefaultFont) {
						buffer.putInt(0);
					} else {
						buffer.putInt(fontPath.getBytes().length);
						buffer.put(fontPath.getBytes());	
					}
					buffer.putInt(textSize);
					// Bold, italic and underline are written as one byte each (1 or 0), in the
					// order the loader reads them.
					buffer.put(styles);
					buffer.putInt(color);
					buffer.putInt(textLen);
					buffer.put(text.getBytes());
					buffer.putFloat(x);
					buffer.putFloat(y);
					buffer.putFloat(width);
					buffer.putFloat(height);
					buffer.putFloat(rotation);

				} else {
					stroke = (Stroke) pageItem;
					pointList = stroke.getPoints();

					float[] color = stroke.getColor();
					int recordSize = 0;

					// Color floats, layer, list count, and for each point list a 4-byte byte count
					// plus capacity × 4 bytes; capacity, not remaining, sets the counted size.
					recordSize += (color.length * 4); // add color
					int layer = stroke.getLayer();
					recordSize += 4; // add layer
					int pListSize = pointList.size();
					recordSize += 4; // add pointListSize

					pointFloatBufferList = new ArrayList<FloatBuffer>();

					// Point lists
					for (int j = 0; j < pListSize; j++) {
						FloatBuffer floatBuffer = pointList.get(j).getBuffer();
						pointFloatBufferList.add(floatBuffer);
						recordSize += 4; // add pointSize
						recordSize += (floatBuffer.capacity() * 4); // add point
					}

					// All point lists are measured first so the whole stroke record fits in one
					// buffer before anything is written.
					allocationId = 4 + recordSize;
					if (needsBytes(buffer, allocationId)) {
						int allocationSize = (int) (bufferSize < allocationId ? allocationId : bufferSize);
						buffer.flip();
						outputChannel.write(buffer);
						buffer = ByteBuffer.allocateDirect(allocationSize);
					}

					buffer.putInt(recordSize);
					// The float view shares the bytes but not the position, so the byte buffer's
					// position is moved forward by hand on the next line; without that the layer
					// would overwrite the color.
					buffer.asFloatBuffer().put(color); // put color
					buffer.position(buffer.position() + color.length * 4);

					buffer.putInt(layer);
					buffer.putInt(pListSize); // put pointListSize

					// Put Point List
					for (int j = 0; j < pListSize; j++) {
						FloatBuffer floatBuffer = pointFloatBufferList.get(j);
						int pointBytes = floatBuffer.capacity() * 4;
						buffer.putInt(pointBytes); // put pointSize

						// Same view technique as for color: copy the floats, then move the byte
						// position forward by the declared byte count.
						buffer.asFloatBuffer().put(floatBuffer); // put point
						buffer.position(buffer.position() + pointBytes);
					}
					if (isSaveAs) {
						pointFloatBufferList.clear();
					}
				}
				// Thread.interrupted() clears the flag, so it is polled only until the first hit;
				// after that, progress callbacks stop and the log prints once, but every remaining
				// item is still written.
				if (!interrupted) {
					interrupted = Thread.interrupted();
					if(callback != null && !interrupted) {
						callback.onPointAdded(size, i);
					}
					if (interrupted && bPrintLog) {
						bPrintLog = false;
						Log.e(TAG, "SavePageData interrupted !!!");
					}
				}

			} // Save Loop			

			//Save last buffer
			buffer.flip();
			// After flip, the limit equals the bytes written since the last flush; an empty buffer
			// is not written.
			if (buffer.limit() != 0) {
				outputChannel.write(buffer);
			}
			
			// The page info is written only after all records are flushed, and onReset runs only
			// if that call does not throw.
			StorageManager.encodePageInfoData(pagePath, info);
			if(callback != null) {
				callback.onReset();
			}
			
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(3);
			}
			return false;
		} catch(IOException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(4);
			}
			return false;
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(5);
			}
			return false;
		} finally {
			try {
				if ( outputChannel != null ) {
					outputChannel.close();
				}
				if ( output != null ) {
					output.close();
				}
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		
		// Puts back the interrupt flag that Thread.interrupted() cleared, so callers up the stack
		// can still see the interruption even though the save reports success.
		if(interrupted) {
			Thread.currentThread().interrupt();
			interrupted = false;
		} 
		
		long totalTime = (System.currentTimeMillis() - savingTime);		
		Log.e(TAG, "Save take time : "+ totalTime);
		return true;
	}
	
	public boolean loadPage(String pagePath, StrokeListener callback) {
		// The data file sits inside the page folder; the info file lives two levels up, keyed by
		// the folder name without its 5-character prefix.
		String filePath = pagePath + File.separator + "data.page";
		
		if(!StorageManager.fileExists(filePath)) {
			return false;
		} else {
			// Load data.page first
			File file = new File(pagePath);
			String name = file.getName();
			// Example: pagePath ".../Doc/pages/Page_3" gives name "3" and info path
			// ".../Doc/3_info.page"; a folder name shorter than 5 characters makes substring
			// throw.
			final int pageIdLength = "Page_".length();
			name = name.substring(pageIdLength);
			String pageInfoPath = file.getParentFile().getParent() + File.separator + 
					name + "_" + "info.page";
			
			File filePage = new File(filePath);
			return loadDataFile(filePage, pageInfoPath, callback);
		} 
	}
	
	@SuppressWarnings("deprecation")
	public boolean loadDataFile(File file, String pageInfoPath, StrokeListener callback) {
		// A listener is required here, unlike in saving; without one the load fails at once.
		if(file == null || callback == null) {
			Log.e(TAG, "LoadPageData :: Error NullPointerException");
			if(callback != null ) {
				callback.onModeChanged(6);
			}
			return false;
		}
		
		Log.d(TAG, "LoadDataFile : " + file.getName() + ", file size : " + file.length());

		long st_time = System.nanoTime();
		
		DataManager dataManager = new DataManager();
		
		int recordCount = 0;
		int pointSize = 0;
		int objectId = 0;
		
		FileInputStream inputStream = null;
				
		try {
			inputStream = new FileInputStream(file);
			FileChannel channel = inputStream.getChannel();
			// Regions of up to 1 MB are mapped at a time; readSize is the file offset of the next
			// byte not yet mapped.
			int bufferSize = 1048576; //1 M
			ByteBuffer buffer;
			long readSize = 0;
			
			// HEADER
			long headerMapSize = Math.min(bufferSize, channel.size() - readSize);
			// The first region is capped at the file size, so small files are mapped whole.
			buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, headerMapSize);
			readSize += headerMapSize;
			// The header is taken as a fixed 1024 bytes, so the file must hold at least that many.
			byte[] header = new byte[1024];
			buffer.get (header);
			DataHeader dataHeader = new DataHeader(header);
			recordCount = dataHeader.getCount();
			
			if(callback != null) {
				callback.onSizeChanged(recordCount);
			}

			byte[] data = null;
		
			Stroke stroke;
			ArrayList<VertexBuffer> pointFloatBufferList;
			int pointListSize = 0;
			
			for (int i = 0; i < recordCount; i++) {
				
				// Checked before each record; a pending interrupt aborts the load with mode 7,
				// consumes the flag, and returns false without calling onStrokeFinished.
				if(Thread.interrupted()) {
					Log.e(TAG, "[c] LoadPageData: Thread.interrupted return false");
					if(callback != null) {
						callback.onModeChanged(7);
					}
					if ( channel != null ) {
						channel.close();
					}
					if ( inputStream != null ) {
						inputStream.close();
					}
					
					return false;
				}
				
				// The 8 bytes are the object id and the record size. When fewer remain, the
				// leftover bytes are copied into a new 8-byte buffer and the rest are mapped from
				// the file.
				if(needsBytes(buffer, 8)) {
					// Read remaining data
					data = new byte[buffer.remaining()];
					buffer.get(data, 0, buffer.remaining());
					
					// Example: 3 leftover bytes are copied, then 5 more are mapped from readSize,
					// and readSize moves forward by 5.
					int spaceNeeded = 8;
					buffer = ByteBuffer.allocateDirect(spaceNeeded);
					buffer.put(data);
					spaceNeeded -= data.length;
					
					// Load 8 bytes in new buffer
					buffer.put(channel.map(FileChannel.MapMode.READ_ONLY, readSize, spaceNeeded));
					readSize += spaceNeeded;
					// Rewinds so the two ints are read from the start of the joined bytes.
					buffer.position(0);
				}
				// The ObjectId remains at this point
				objectId = buffer.getInt();
				pointSize = buffer.getInt();
				// A negative size can only come from a corrupt file; it is rejected before it can
				// reach a buffer allocation.
				if (pointSize < 0) {
					throw new IOException("Invalid record size: " + pointSize);
				}

				// When the record body does not fit, the leftover bytes are copied into a new
				// buffer and the next part of the file is mapped after them.
				if(needsBytes(buffer, pointSize)) {
					data = new byte[buffer.remaining()];
					buffer.get(data, 0, buffer.remaining());
					
					// Example: 100 leftover bytes and a 2,000,000-byte record give allocation
					// 2,000,000 and 1,999,900 bytes to map; if only 500 file bytes remain, the
					// buffer shrinks to 600.
					long allocationSize = pointSize > bufferSize ? pointSize : bufferSize;
					long remaining = allocationSize - data.length;
					long mapSize = channel.size() - readSize;
					if (mapSize < remaining) {
						// Not enough data left in the file: shrink the buffer to fit
						allocationSize = data.length + mapSize;
					} else {
						mapSize = remaining;
					}
					buffer = ByteBuffer.allocateDirect((int) allocationSize);
					buffer.put(data);
					
					buffer.put(channel.map(FileChannel.MapMode.READ_ONLY, readSize, mapSize));
					readSize += mapSize;
					buffer.position(0);
				}
				
				// Fields are read in the order they were written; the record size is not used to
				// skip, so each branch must consume exactly its own bytes.
				if (objectId == 3) {
					String imageName = null;
					// checkLength turns a corrupt length into an IOException (mode 9) instead of a
					// buffer exception.
					int imageNameLength = checkLength(buffer, buffer.getInt());
					data = new byte[imageNameLength];
					buffer.get(data);
					imageName = new String(data);
					// Image names resolve against an "image" folder next to the data file, using
					// the platform default charset.
					String imageFolder = file.getParent() + "/image";
					String imagePath = imageFolder + File.separator + imageName;

					float x = buffer.getFloat();
					float y = buffer.getFloat();
					float width = buffer.getFloat();
					float height = buffer.getFloat();
					float rotation = buffer.getFloat();

					// The canonical-path check drops names such as "../x" that resolve outside the
					// image folder. Missing files and failed bitmap loads are also skipped, but
					// their bytes have already been consumed, so later records stay aligned.
					if (isInsideFolder(new File(imageFolder), new File(imagePath))
							&& StorageManager.fileExists(imagePath)) {
						ImageData imageData = new ImageData(1);

						if (imageData.loadBitmap(imagePath, FxUtils.getScreenWidth(), FxUtils.getScreenHeight())) {
							// Multiplying by the scale factors reverses the division done when
							// saving.
							imageData.setSize(FxUtils.getScaleX() * width, FxUtils.getScaleY() * height);
							imageData.setPosition(FxUtils.getScaleX() * x, FxUtils.getScaleY() * y);
							imageData.setRotation(rotation);
							dataManager.addShapeData(imageData);
						} else {
							Log.e(TAG, "[c] LoadPageData() - CreateImageBitmap error!");
						}
					}
				} else if (objectId == 4) {
					String pathName = null;
					int pathNameLength = checkLength(buffer, buffer.getInt());
					// A length of 0 leaves pathName null, which stands for the default font.
					if (pathNameLength != 0) {
						data = new byte[pathNameLength];
						buffer.get(data);
						pathName = new String(data);
					}
					int textSize = buffer.getInt();
					data = new byte[3];
					buffer.get(data);
					boolean isBold = data[0] == 1;
					boolean isItalic = data[1] == 1;
					boolean isUnderline = data[2] == 1;
					int currentColor = buffer.getInt();
					int textLength = checkLength(buffer, buffer.getInt());
					data = new byte[textLength];
					buffer.get(data);
					String text = new String(data);
					
					float x = buffer.getFloat();
					float y = buffer.getFloat();
					float width = buffer.getFloat();
					float height = buffer.getFloat();
					float rotation = buffer.getFloat();
					
					// Stored text coordinates are converted to screen space here; saving writes
					// them without any conversion.
					float[] position = FxUtils.toScreenCoords(x, y);
					float[] size = FxUtils.toScreenSize(width, height);
					
					if (text.length() > 0) {
						// A non-positive stored size is replaced by a measured one; text that
						// still has no positive size, or empty text, is not added.
						if (size[0] <= 0 || size[1] <= 0) {
							size = FxUtils.measureTextBox(context, text, pathName,
									textSize, isBold, isItalic, isUnderline);
						}

						if (size[0] > 0 && size[1] > 0) {
							TextData textData = new TextData(context, 1,
									position[0], position[1], size[0], size[1], currentColor,
									text, pathName, textSize, isBold, isItalic, isUnderline);
							textData.setRotation(rotation);
							dataManager.addTextData(textData);
						}
					}
				} else {
					// Any id other than 3 or 4 is a stroke, and the id itself is passed on to the
					// Stroke.
					stroke = new Stroke(objectId, 1);
					pointFloatBufferList = new ArrayList<VertexBuffer>();
					// Always four floats, so a file must hold exactly four color floats per
					// stroke.
					float[] color = new float[4];
					
					// Load Color
					buffer.asFloatBuffer().get(color);
					buffer.position(buffer.position() + color.length * 4);
					
					// Load Page Information
					int layer = buffer.getInt();
					pointListSize = buffer.getInt();
					
					for (int j = 0; j < pointListSize; j++) {
						// Each list's byte count becomes count / 4 floats; for example, 32 bytes
						// give 8 floats. Empty lists are skipped.
						pointSize = checkLength(buffer, buffer.getInt());
						if (pointSize > 0) {
							float[] points = new float[pointSize / 4];
							buffer.asFloatBuffer().get(points);
							buffer.position(buffer.position() + points.length * 4);

							pointFloatBufferList.add(new VertexBuffer(points));
						}

					} // Point Loop
					
					stroke.setLayer(layer);
					stroke.setColor(color);
					stroke.setPoints(pointFloatBufferList);
					dataManager.addStrokeData(stroke);
				}
				
				if (callback != null) {
					callback.onPointAdded(recordCount, i);
				}				
			} // Main loop end

			Log.i(TAG, "LoadDataFile() - load page info");
			// Page info comes from the separate info file once all records have loaded; a null
			// result is still passed to the manager.
			NoteDocument pageInfo = StorageManager.decodePageInfoData(pageInfoPath);
			dataManager.setPageInfo(pageInfo);
			if (pageInfo != null) {
				FxUtils.dumpPageInfo("Load", pageInfo);
			}
			
			//Loading completed.
			if(callback != null) {
				callback.onStrokeFinished(dataManager);
			}
			
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(8);
			}
			return false;
		} catch(IOException ioe) {
			ioe.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(9);
			}
			return false;
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onModeChanged(10);
			}
			return false;
		} finally {
			try {
				// Closing the stream also closes the channel taken from it.
				if ( inputStream != null ) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		long end_time = System.nanoTime();
		Log.e(TAG, "Load take time : "+ (end_time - st_time) / 1000);
		Log.e(TAG, "Gen Triangle take time : "+ (0 / 1000) + " : " + (int) ((float)0/(end_time-st_time)*100) + "%");
		
		return true;
	}
	
	/**
	 * Rejects lengths that are negative or larger than the bytes left in the current buffer.
	 */
	private static int checkLength(ByteBuffer buffer, int length) throws IOException {
		if (length < 0 || length > buffer.remaining()) {
			throw new IOException("Invalid record length: " + length);
		}
		return length;
	}
	
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		// The trailing separator keeps a sibling such as "image2" from matching the "image"
		// prefix; canonical paths resolve ".." and symbolic links.
		String base = folder.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}
}
