/*
 * Handles the note storage on disk: free-space queries, file and folder helpers, thumbnail files,
 * the page-info file, and packing single pages into or out of encrypted zip archives. An archive
 * is built by staging files in a folder, adding them with a password taken from an empty
 * 'time_<n>.tmp' entry that is added first, and then overwriting the archive's first two bytes
 * through writeZipHeader(path, true). Readers find that entry again to rebuild the password, check
 * that every entry lands inside the target folder, and extract through extractNote, which puts the
 * zip signature back only for the extraction. A data.book file in a note folder holds an int
 * length N, then N bytes, then the int page count at offset 4+N, and the page-copy and page-count
 * methods read and rewrite that count in place.
 */
package com.torlelix.fxpen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import junit.framework.Assert;

public class StorageManager {
	// ---------------------------------------------------------------------------------------
	// 메시지 정의
	// ---------------------------------------------------------------------------------------
	private static final String LOG_TAG = "StorageManager";
	
	// Variables
	private final Context context;

	// ---------------------------------------------------------------------------------------
	// 생성자 
	// ---------------------------------------------------------------------------------------
	public StorageManager(Context context) {
		Log.i(LOG_TAG, "StorageManager is created");
		this.context = context;
	}
	
	// ---------------------------------------------------------------------------------------
	// 가용 용량 관련
	// ---------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public static long getDataAvailableSpace() {
		// Delegates to getAvailableSpace with the data partition's absolute path, so the result is
		// the free bytes the app can use there.
		return getAvailableSpace(Environment.getDataDirectory().getAbsolutePath());
	}
	
	/**
	 * Returns available blocks times block size for the file system holding path, or -1 for a null
	 * path; for example 1000 free blocks of 4096 bytes give 4,096,000.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableSpace(String path) {
		if (path != null) {
			StatFs stat = new StatFs(path);
			
			long blockSize = 0;
			long availableBlocks = 0;
			// API 18 added the long-returning getters, and older releases only have the int
			// versions; the product is still taken in long arithmetic because both variables are
			// long.
			if (Build.VERSION.SDK_INT >= 18) {
				Log.i(LOG_TAG, "[c] GetAvailableMemorySize 1 " + Build.VERSION.SDK_INT);
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} else {
				Log.i(LOG_TAG, "[c] GetAvailableMemorySize 2 " + Build.VERSION.SDK_INT);
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			return availableBlocks * blockSize;
		}
		
		// (long) -1.0 is just -1, the null-path result.
		return (long) -1.0;
	}
	
	/**
	 * Returns the file's size in bytes, or -1 for a null path; File.length gives 0 for a missing
	 * file, so 0 does not tell a missing file from an empty one.
	 */
	static long getFileLength(String path) {
		long availableSpace = (long) -1.0;
		if (path != null) {
			File file = new File(path);
			availableSpace = file.length();
		}
		return availableSpace;
	}
	
	// ---------------------------------------------------------------------------------------
	// 파일 / 디렉토리 관련
	// ---------------------------------------------------------------------------------------
	public static String getExistingFileName(String filePath) {
		// Gives the last path segment only when the path names an existing regular file;
		// directories, missing paths and null all yield null.
		if (filePath != null) {
			if (fileExists(filePath)) {
				File fileToFind = new File(filePath);
				return fileToFind.getName();
			}
		}
		return null;
	}
	
	public static boolean fileExists(String filePath) { // is file ?
		boolean exists = false;
		
		FxUtils.logInfo(LOG_TAG, "IsExistsFile()+", filePath);
		if (filePath != null) {
			File fileToFind = new File(filePath);
			// Both checks are needed because exists alone is also true for directories.
			if (fileToFind.exists() && fileToFind.isFile()) {
				exists = true;
			}
		}
		return exists;
	}
	
	public static boolean directoryExists(String path) { // is folder ?
		boolean exists = false;
		
		FxUtils.logInfo(LOG_TAG, "IsExistsDirectory()+", path);
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				exists = true;
			}
		}
		return exists;
	}
	
	/**
	 * Both names are resolved under the same folder; nothing happens when the source is missing,
	 * and the boolean from renameTo is discarded, so a failed rename is not reported.
	 */
	public static void renameFileIn(String path, String before, String after) {
		FxUtils.logInfo(LOG_TAG, "ChangeFileName()+", "path : "+path+", before : "+before+", after : "+after);
		String strBefore = path + File.separator + before;
		File file = new File(strBefore);
		if (file.exists()) {
			String strAfter = path + File.separator + after;
			file.renameTo(new File(strAfter));
		}
	}
	
	/**
	 * Returns true whenever the path existed, whatever delete reports; a directory path is
	 * accepted too, though delete only removes it when it is empty.
	 */
	public static boolean deleteFile(String path) { // is file ?
		FxUtils.logInfo(LOG_TAG, "DeleteFile()+", path);
		
		if (path != null) {
			File file = new File(path); // 접근하기 쉽도록 메소드 동작 경로를 바로 File로 기록
			if (file.exists()) {
				file.delete();
				return true;
			} else {
				Log.e(LOG_TAG, "Not found file");
			}
		}
		return false;
	}
	
	public static boolean deleteDirectoryRecursive(String path) { // is folder ?
		FxUtils.logInfo(LOG_TAG, "DeleteDirectoryRecursive()+", path);
		
		boolean deleted = false;
		if (path != null) {
			File file = new File(path); // 접근하기 쉽도록 메소드 동작 경로를 바로 File 로 기록
			if (file.exists()) {
				// Children are removed depth first so that each folder is already empty when
				// delete is called on it after the loop.
				if (file.isDirectory()) {
					String list[] = file.list();

					for (int i = 0; i < list.length; i++) {
						String tmpPath = path + File.separator + list[i];
						File f = new File(tmpPath);

						if (f.isDirectory()) { // 디렉토리
							deleteDirectoryRecursive(tmpPath); // 재귀호출
						} else {
							f.delete();
						}
					}
					// The result becomes true once the loop finishes, whether or not each
					// individual delete succeeded.
					file.delete();
					deleted = true;
				} else {
					Log.e(LOG_TAG, "path isn't directory, path :" + path);
					deleted = false;
				}
			} else {
				Log.e(LOG_TAG, "Not found directiry.");
			}
		} else {
			Log.e(LOG_TAG, "ERROR :: param is null");
		}
		return deleted;
	}
	
	// ---------------------------------------------------------------------------------------
	// Thumbnail File 관련
	// ---------------------------------------------------------------------------------------
	public boolean saveThumbnailFromPixels(String path, int pageIndex, BufferSlice buffer, boolean usePng) {
		// Creates the folder if needed and writes '<pageIndex>_page_thumbnail.png' inside it, so
		// page 3 under /t gives /t/3_page_thumbnail.png. With usePng false the buffer goes through
		// PngEncoder.saveBuffer; with usePng true a raw layout is written: bufferOffset and
		// bufferLength as two ints, then the backing array from its array offset for capacity
		// bytes.
		boolean isSuccess = false;
		boolean check = true;
		
		FxUtils.logInfo(LOG_TAG, "SaveThumbnailFileFromPixelsData()+ "+pageIndex, path);
		
		if (path != null && buffer != null ) {
			check = true;
			// A negative page index fails this JUnit assertion with an AssertionFailedError
			// instead of returning false.
			Assert.assertTrue("[c] StorageManager.SaveThumbnailFileFromPixelsData: "+pageIndex, pageIndex >= 0 ? true : false);
			
			// 경로 체크
			if (!directoryExists(path)) {
				File pathFile = new File(path);
				pathFile.mkdirs();
			}
			path = path + File.separator + pageIndex + "_" + "page_thumbnail.png";
			
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				if (!usePng) {
					check = PngEncoder.saveBuffer(path, buffer);
					Assert.assertTrue("[c] StorageManager.SaveThumbnailFileFromPixelsData full: "+path, check);
				} else {
					fos = new FileOutputStream(path);
					dos = new DataOutputStream(fos);
					
					{
						Log.e(LOG_TAG, "[c] .array() SaveThumbnailFileFromPixelsData - "+buffer.buffer.array().length
								+", "+buffer.buffer.arrayOffset()
								+", "+buffer.buffer.capacity()
								+", "+path);
						
						dos.writeInt(buffer.bufferOffset);
						dos.writeInt(buffer.bufferLength);
						// Position is reset, though the write below reads the backing array
						// directly and so ignores position and limit.
						buffer.buffer.position(0);
						dos.write(buffer.buffer.array(), buffer.buffer.arrayOffset(), buffer.buffer.capacity());
						dos.flush();
					}
				}
				
			} catch (IOException e) {
				// The IOException is rethrown unchecked so that callers see a failure instead of
				// false; the finally block still closes both streams.
				throw new RuntimeException("[c] StorageManager.SaveThumbnailFileFromPixelsData: "+path);
			} finally {
				try {
					// Closing the DataOutputStream also closes the wrapped FileOutputStream, so
					// the second close has no further effect.
					if (dos != null) {
						dos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			check = false;
			Log.e(LOG_TAG, "SaveThumbnailFileFromPixelsData, path or bitmap is null");
		}
		isSuccess = check;
		
		return isSuccess;
	}
	
	/**
	 * Uses the same file naming and folder creation as saveThumbnailFromPixels. With deleteAll
	 * false the bitmap is encoded by PngEncoder.saveBitmap; with it true the file gets the width
	 * and height as ints, followed by the pixel bytes copied out of the bitmap.
	 */
	public static boolean saveThumbnailFromBitmap(String path, int pageNumber, Bitmap bitmap, boolean deleteAll) {
		boolean isSuccess = false;
		boolean check = true;
		
		{
			Log.i(LOG_TAG, "SaveThumbnail, thumbnailPath : " + path + ", " + pageNumber);
		}
		
		FxUtils.logInfo(LOG_TAG, "SaveThumbnailFileFromBitmap()+", path + ", " + pageNumber);
		
		if (path != null && bitmap != null ) {
			check = true;
			Assert.assertTrue("[c] StorageManager.SaveThumbnailFileFromBitmap: "+pageNumber, pageNumber >= 0 ? true : false);
			
			// 경로 체크
			if (!directoryExists(path)) {
				File pathFile = new File(path);
				pathFile.mkdirs();
			}
			path = path + File.separator + pageNumber + "_" + "page_thumbnail.png";
			
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				if (!deleteAll) {
					check = PngEncoder.saveBitmap(path, bitmap);
					Assert.assertTrue("[c] StorageManager.SaveThumbnailFileFromBitmap full: "+path, check);
				} else {
					fos = new FileOutputStream(path);
					dos = new DataOutputStream(fos);
					
					{
						// createScaledBitmap at the original size may hand back the same object,
						// which is why the recycle below is guarded by an equals check.
						Bitmap resize = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
						
						int bufferByteCount = resize.getByteCount();
						Log.i(LOG_TAG, "[c] SaveThumbnailFileFromBitmap resize.getByteCount():" + resize.getByteCount());
						
						dos.writeInt(resize.getWidth());
						dos.writeInt(resize.getHeight());
						
						// The buffer is sized from getByteCount, which is what copyPixelsToBuffer
						// fills; for example, a 100x50 bitmap at 4 bytes per pixel gives 20,000
						// bytes.
						ByteBuffer buffer = ByteBuffer.allocateDirect(bufferByteCount);
						resize.copyPixelsToBuffer(buffer);
						buffer.position(0);
						
						Log.e(LOG_TAG, "[c] .array() SaveThumbnailFileFromBitmap - "+buffer.limit()
								+", "+path);
						
						dos.write(buffer.array(), buffer.arrayOffset(), buffer.capacity());
						dos.flush();
						
						// Recycling only a distinct copy keeps the caller's bitmap usable.
						if (!bitmap.equals(resize)) {
							resize.recycle();
							resize = null;
						}
					}
				}
				
			} catch (IOException e) {
				throw new RuntimeException("[c] StorageManager.SaveThumbnailFileFromBitmap: "+path);
			} finally {
				try {
					if (dos != null) {
						dos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			check = false;
			Log.e(LOG_TAG, "SaveThumbnailFile, path or bitmap is null");
		}
		isSuccess = check;
		
		return isSuccess;
	}
	
	// ===============================================================================================

	public static boolean hasNoRoom(ByteBuffer aByteBuffer, int notNegativeNumber) {
		// Widens to long so that both overloads share one comparison.
		return StorageManager.hasNoRoomLong(aByteBuffer, (long) notNegativeNumber);
	}
	
	public static boolean hasNoRoomLong(ByteBuffer aByteBuffer, long notNegativeNumber) {
		// True when fewer than notNegativeNumber bytes remain between position and limit; with 100
		// remaining, a 130-byte request gives true.
		return notNegativeNumber > aByteBuffer.remaining();
	}
	
	/**
	 * Returns false only for a null source; any I/O failure, such as a missing source, propagates
	 * as IOException. An existing target is deleted first, then the source is copied in 1 KiB
	 * chunks, and both streams are closed in finally.
	 */
	public static boolean copyFile(String sourcePath, String targetPath) throws IOException {
		boolean isSuccess = false;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		FxUtils.logInfo(LOG_TAG, "CopyFile()+", "sourcePath : "+sourcePath+", targetPath : "+targetPath);
		
		if (sourcePath != null) {
			isSuccess = true;
		} else {
			Log.e(LOG_TAG, "CopyFile, sourcePath is null");
			isSuccess = false;
		}
		
		if (!isSuccess) {
			return false;
		}
		
		File targetFile = new File(targetPath);
		File sourceFile = new File(sourcePath);
		if (targetFile != null && targetFile.exists())
			targetFile.delete();
		
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(targetFile);
			
			int read = 0;
			final int BUFFER_SIZE = 1024;
			byte buffer[] = new byte[BUFFER_SIZE];
			while ((read = fis.read(buffer, 0, BUFFER_SIZE)) != -1) {
				fos.write(buffer, 0, read);
			}
		} finally {
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
		
		return true;
	}
	
	/**
	 * Recursively mirrors sourceDir into destDir, creating folders as it goes and copying files in
	 * 4 KiB chunks. A source that cannot be listed, because it is missing or not a folder, makes
	 * the method log and return before destDir is created.
	 */
	public static void copyDirectory(File sourceDir, File destDir) throws IOException {
		FxUtils.logInfo(LOG_TAG, "CopyDirectory()+", "sourceDirectory : "+sourceDir+", targetDirectory : "+destDir);
		
		File[] files = sourceDir.listFiles();
		if (files == null) {
			Log.e(LOG_TAG, "[c] CopyDirectory - source folder null!");
			return;
		}
		
		if (destDir.exists() == false) {
			destDir.mkdirs();
		}
		
		for (File file : files) {
			// 임시 목적지 경로 File 객체 생성
			File temp = new File(destDir.getAbsolutePath() + File.separator + file.getName());
			
			// 원본이 폴더이면..
			if (file.isDirectory()) {
				temp.mkdirs(); // 폴더를 만들어라
				copyDirectory(file, temp); // 하위 내용들을 카피해라
			} else { // 원본이 파일이면..
				FileInputStream fis = null; // 파일 입력 스트림
				FileOutputStream fos = null; // 파일 출력 스트림
				
				// 임시 파일 객체에 기존 파일을 넣음
				try {
					fis = new FileInputStream(file);
					fos = new FileOutputStream(temp);
					
					byte[] b = new byte[4096];
					int cnt = 0;
					
					while ((cnt = fis.read(b)) != -1) {
						fos.write(b, 0, cnt);
					}
				} finally { // 출력 스트림 종료
					if (fis != null)
						fis.close();
					if (fos != null)
						fos.close();
				}
			}
		}
	}
	
	/**
	 * Returns true when the file existed, whatever delete reports.
	 */
	public boolean deleteThumbnailFile(String thumbnailPath) {
		boolean check = false;
		
		FxUtils.logInfo(LOG_TAG, "DeleteThumbnailFile()+", thumbnailPath);
		
		File targetFile = new File(thumbnailPath);
		if (targetFile != null && targetFile.exists()) {
			targetFile.delete();
			check = true;
		}
		
		return check;
	}
	
	/**
	 * Appends one file to an existing archive and reuses the archive's password. When the archive
	 * is encrypted, the key is rebuilt from the first 'time_<n>.tmp' entry as n followed by '!',
	 * so time_12345.tmp gives 12345!. The new entry gets the same compression settings as
	 * genZipPage and, when a key was found, the same encryption, and the header is stamped again
	 * afterwards. A ZipException is printed and swallowed, so callers get no failure signal.
	 */
	public static void genZipAddFile(String path, String file) {
		FxUtils.logInfo(LOG_TAG, "[c] GenZipAddFile()+", path+", "+file);
		
		try {
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(path);
			
			// key 찾음
			String key = null;
			if (zipFile.isEncrypted()) {
				List headerList = zipFile.getFileHeaders();
				for (int i=0; i<headerList.size(); i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
					String fileName = fileHeader.getFileName();
					if (fileName.startsWith("time_") &&
						fileName.endsWith(".tmp")) {
						
						String timeString = fileName.substring("time_".length(), fileName.indexOf(".tmp"));
						key = timeString + "!";
						zipFile.setPassword(key);
						break;
					}
				}
			}
			
			// new parameter
			net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
			parameters.setCompressionMethod(8);
			parameters.setCompressionLevel(1);
			
			// encrypt
			if (key != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(0);
				parameters.setPassword(key);
			}
			
			File inputFile = new File(file);
			zipFile.addFile(inputFile, parameters);
			
			writeZipHeader(path , true);
			
		} catch (net.lingala.zip4j.exception.ZipException e) {
			e.printStackTrace();
		}
		FxUtils.logInfo(LOG_TAG, "[c] GenZipAddFile()-", "");
	}
	
	/**
	 * Appends page pageNumber of the note at path to the note folder destination as its last page.
	 * If path is an archive file, it is first partly extracted into a sibling folder named after
	 * it without its extension (data.book, the page thumbnail and the page's fxdata entries), and
	 * that folder becomes the source. The destination's data.book page count is then incremented,
	 * and the thumbnail, the optional info.page and the fxdata folder are copied using the old
	 * count as their new page index.
	 */
	public static boolean genZipAddPageInFolder(String path, String destination, int pageNumber) {
		boolean isSuccess = false;
		
		FxUtils.logInfo(LOG_TAG, "[c] GenZipAddPageInFolder()+", path+", "+destination+", "+pageNumber);
		try {
			String path_Thumbnail = "thumbnail";
			path_Thumbnail = path_Thumbnail + File.separator + pageNumber + "_" + "page_thumbnail.png";
			String path_FXData = "fxdata";
			path_FXData = path_FXData + File.separator + "Page_" + pageNumber;
			
			File file = new File(path);
			if (file.isFile()) {
				// Strips the extension, so /n/a.pen gives /n/a; a path with no '.' makes
				// lastIndexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				String tempFolder = path.substring(0, path.lastIndexOf("."));
				File folder = new File(tempFolder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(path);
				
				// Copy for book and thumbnail
				zipFile.extractFile("data.book", tempFolder);
				zipFile.extractFile(path_Thumbnail, tempFolder);
				// Copy pages
				List headerList = zipFile.getFileHeaders();
				for (int i=0; i<headerList.size(); i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
					String fileName = fileHeader.getFileName();
					// isInsideFolder keeps any entry whose name would resolve outside tempFolder
					// from being extracted.
					if (fileName.contains(path_FXData) && isInsideFolder(tempFolder, fileName)) {
						zipFile.extractFile(fileName, tempFolder);
					} else {
						continue;
					}
				}
				
				path = tempFolder;
			}
			
			String bookPage = destination + File.separator + "data.book";
			int numberOfPages = 0;
			int thumbnailSize = 0;
			{
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(bookPage, "rw");
					// data.book layout is int N, N bytes, int page count. For example, N = 10 and
					// 3 pages puts the count at byte 14; it is rewritten as 4, and the copied page
					// becomes index 3.
					numberOfPages = raf.readInt();
					thumbnailSize = numberOfPages;
					
					byte[] buffer = new byte[numberOfPages];
					raf.read(buffer);
					
					numberOfPages = raf.readInt();
					
					// Update number of pages
					raf.seek(4+thumbnailSize);
					raf.writeInt(numberOfPages+1);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Returning from inside try still runs finally, so the file is closed on every
					// path.
					return isSuccess; // false
				} catch (IOException e) {
					e.printStackTrace();
					return isSuccess; // false
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						raf = null;
					}
				}
			}
			
			// Thumbnail
			try {
				// Update thumbnail
				String oldThumbnail = path + File.separator + path_Thumbnail;
				// numberOfPages still holds the count from before the increment, which is the
				// zero-based index of the appended page.
				String newThumbnail = destination + "/thumbnail" +
							File.separator + numberOfPages + "_" + "page_thumbnail.png";
				StorageManager.copyFile(oldThumbnail, newThumbnail);
				
				// for Page info
				String pageInfoPath = path + File.separator + pageNumber + "_" + "info.page";
				String extPageInfoPath = destination + File.separator + numberOfPages + "_" + "info.page";
				if (new File(pageInfoPath).exists()) {
					StorageManager.copyFile(pageInfoPath, extPageInfoPath);
				}
				
				// for Page data
				File srcFolder = new File(path + File.separator + path_FXData);
				File destFolder = new File(destination + "/fxdata" + File.separator + "Page_" + numberOfPages);
				StorageManager.copyDirectory(srcFolder, destFolder);
			} catch (IOException e) {
				e.printStackTrace();
				return isSuccess; // false
			}
		} catch (net.lingala.zip4j.exception.ZipException e) {
			e.printStackTrace();
			return isSuccess; // false
		}
		FxUtils.logInfo(LOG_TAG, "[c] GenZipAddPage()-", "");
		
		return true;
	}
	
	/**
	 * Packs page pageNumber of the note folder path/source into a new one-page archive at
	 * filePath. The page's files are staged in a folder named after filePath without its extension
	 * and renumbered as page 0, the staged data.book gets its count set to 1, and the staged files
	 * are added with a password taken from the current time. The method returns false on the first
	 * copy, book or zip failure, and true otherwise.
	 */
	public static boolean genZipPage(String path, String source, String filePath, int pageNumber) {
		boolean isSuccess = false;
		
		FxUtils.logInfo(LOG_TAG, "[c] GenZipPage()+", path+", "+source+", "+filePath+", "+pageNumber);
		// Path,Source --> folder, output --> file
		
		String srcFolderPath = path + File.separator + source; // Source folder path
		// For example, /out/p.pen is staged into /out/p.
		String destFolderPath = filePath.substring(0, filePath.lastIndexOf(".")); // Destination(zip) folder path (no ext)
		
		File destFolder = new File(destFolderPath);
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}
		
		try {
			String path_BookPage = "data.book"; // Source
			String path_PageInfo = pageNumber + "_" + "info.page"; // Source
			String path_Thumbnail = pageNumber + "_" + "page_thumbnail.png"; // Source
			String path_FXData = "Page_" + pageNumber; // Source
			
			{
				// data.book
				String source_BookPage = srcFolderPath + File.separator + path_BookPage;
				String dest_BookPage = destFolderPath + File.separator + "data.book";
				StorageManager.copyFile(source_BookPage, dest_BookPage);
				
				// 0_info.page
				String source_PageInfo = srcFolderPath + File.separator + path_PageInfo;
				String dest_PageInfo = destFolderPath + File.separator + "0" + "_" + "info.page";
				if (new File(source_PageInfo).exists()) { // Pass if not exist
					StorageManager.copyFile(source_PageInfo, dest_PageInfo);
				}
				
				// thumbnail/0_page_thumbnail.png
				String source_Thumbnail = srcFolderPath + "/thumbnail" + File.separator + path_Thumbnail;
				String dest_Thumbnail = destFolderPath + "/thumbnail" + File.separator + "0" + "_" + "page_thumbnail.png";
				File thumbnailFolder = new File(destFolderPath + "/thumbnail");
				if (!thumbnailFolder.exists()) {
					thumbnailFolder.mkdirs();
				}
				// Unlike info.page, the thumbnail and data.book must exist: a missing one throws
				// from copyFile, and the method returns false.
				StorageManager.copyFile(source_Thumbnail, dest_Thumbnail);
				
				File srcFolder = new File(srcFolderPath + "/fxdata" + File.separator + path_FXData);
				File destFolderFile = new File(destFolderPath + "/fxdata" + File.separator + "Page_" + "0");
				StorageManager.copyDirectory(srcFolder, destFolderFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return isSuccess; // false
		}
		
		// Set Page count
		{
			RandomAccessFile raf = null;
			try {
				String dest_BookPage = destFolderPath + File.separator + "data.book";
				raf = new RandomAccessFile(dest_BookPage, "rw");
				
				byte[] preferredBytes = null;
				// Skips the N-byte block after the length so that the write lands on the page
				// count at offset 4+N, the same layout that genZipAddPageInFolder updates.
				int thumbnailSize = raf.readInt();
				preferredBytes = new byte[thumbnailSize];
				raf.read(preferredBytes);
				
				int destPageCount = 1;
				raf.writeInt(destPageCount);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return isSuccess; // false
			} catch (IOException e) {
				e.printStackTrace();
				return isSuccess; // false
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					raf = null;
				}
			}
		}
		
		// Actual Generate
		{
			// 0. Zip
			net.lingala.zip4j.core.ZipFile zipFile = null;
			try {
				zipFile = new net.lingala.zip4j.core.ZipFile(filePath);
				// The key is the current time in milliseconds, and it is recorded only as the name
				// of the empty time_<key>.tmp entry added first. That is how genZipAddFile,
				// genUnZipFile and genUnZipDataFile rebuild key plus '!'.
				String key = Long.toString(System.currentTimeMillis()); // key 생성
				net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
				parameters.setCompressionMethod(8);
				parameters.setCompressionLevel(1);
				
				// 0. encrypt
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(0);
				parameters.setPassword(key + "!");
				
				String timeFilePath = destFolderPath + File.separator + "time_" + key + ".tmp";
				File timeFile = new File(timeFilePath);
				// createNewFile leaves an existing file alone; the entry only needs to exist, not
				// to hold data.
				timeFile.createNewFile();
				// Add key
				zipFile.addFile(timeFile, parameters);
				
				// 1. data.book
				{
					File inputFile = new File(destFolderPath + File.separator + "data.book");
					zipFile.addFile(inputFile, parameters);
				}
				// 2. book thumbnail
				File thumbnailFile = new File(destFolderPath + File.separator + "book_thumbnail.png");
				if (thumbnailFile.exists()) {
					zipFile.addFile(thumbnailFile, parameters);
				}
				// 3. page info
				File pageInfoFile = new File(destFolderPath + File.separator + "0" + "_" + "info.page");
				if (pageInfoFile.exists()) {
					zipFile.addFile(pageInfoFile, parameters);
				}
				// 4. thumbnail
				{
					File thumbnailFolderFile = new File(destFolderPath + "/thumbnail");
					zipFile.addFolder(thumbnailFolderFile, parameters);
				}
				// 5. fx data
				{
					File dataFolderFile = new File(destFolderPath + "/fxdata");
					zipFile.addFolder(dataFolderFile, parameters);
				}
			} catch (net.lingala.zip4j.exception.ZipException e) {
				e.printStackTrace();
				return isSuccess; // false
			} catch (IOException e) {
				e.printStackTrace();
				return isSuccess; // false
			}
			
			// Stamping comes last so that zip4j has finished writing the archive before its first
			// two bytes are replaced.
			writeZipHeader(filePath , true);
			
			// Delete temp destPath
			if (destFolder.exists()) {
				destFolder.delete();
			}
		}
		
		FxUtils.logInfo(LOG_TAG, "[c] GenZipPage()-", path+", "+source+", "+filePath+", "+pageNumber);
		
		return true;
	}
	
	/**
	 * Extracts the archive at dataFilePath into targetPath and reports the outcome as a long: 0
	 * after a successful extraction, the number of missing bytes when space is short, and -1 when
	 * no password entry is found, an entry would land outside targetPath, or zip4j fails.
	 */
	public static long genUnZipFile(String dataFilePath, String targetPath) {
		FxUtils.logInfo(LOG_TAG, "[c] GenUnZipFile()+", dataFilePath+", "+targetPath);
		
		try {
			// 1. target 경로를 dir 이 있는지 확인하고, 없다면 폴더를 생성한다.
			File f = new File(targetPath);
			if(!f.exists()) {
				f.mkdirs();
			}
			// 2. target 의 password 를 찾는다.
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(dataFilePath);
			boolean passwordChecked = false;
			// An encrypted archive with no time_ entry leaves passwordChecked false and yields -1.
			if (zipFile.isEncrypted()) {
				passwordChecked = false;
				List headerList = zipFile.getFileHeaders();
				for (int i=0; i<headerList.size(); i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
					String fileName = fileHeader.getFileName();
					if (fileName.startsWith("time_") &&
						fileName.endsWith(".tmp")) {
						
						String timeString = fileName.substring("time_".length(), fileName.indexOf(".tmp"));
						String key = timeString + "!";
						zipFile.setPassword(key);
						passwordChecked = true;
						break;
					}
				}
			} else {
				passwordChecked = true;
			}
			
			long sdcardUsage = 0;
			if (passwordChecked) {
				// 3. target 의 압축이 풀었을 때 가용용량이 안전한 가 여부 확인한다.
				List headerList = zipFile.getFileHeaders();
				
				long totalSize = 0;
				for (int i=0; i<headerList.size(); i++) {
					net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
					// Sums the uncompressed sizes; for example, entries of 300 and 200 bytes need
					// 500.
					totalSize += fileHeader.getUncompressedSize();
				}
				
				// The whole archive is rejected before anything is written if any entry name
				// resolves outside targetPath, such as one starting with '../'.
				if (!entriesInsideFolder(targetPath, headerList)) {
					Log.e(LOG_TAG, "ERROR :: entry outside target folder");
					return -1;
				}
				
				long availableSpace = getAvailableSpace(targetPath);
				// With 500 bytes needed and 200 available, the target folder is removed and 300 is
				// returned as the shortfall.
				if (availableSpace < totalSize) {
					// Removes targetPath with everything in it, not only what this call created.
					deleteDirectoryRecursive(targetPath);
					sdcardUsage = totalSize - availableSpace;
				} else {
					// 3_1. 용량에 안전하면 target 으로 압출을 푼다.
					extractNote(zipFile, dataFilePath, targetPath);
					
					// 버전 파일을 생성한다.
					createVersionFile(dataFilePath, targetPath);
				}
				
			} else {
				sdcardUsage = -1;
			}
			return sdcardUsage;
		} catch (net.lingala.zip4j.exception.ZipException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Uses the same password lookup and containment check as genUnZipFile, but without the space
	 * check or version file, and returns a plain success flag; the path must contain '.pen' and
	 * name an existing file.
	 */
	static boolean genUnZipDataFile(String targetPath, String dataFilePath) {
		boolean success = true;
		
		try {
			if (dataFilePath.contains(".pen") && new File(dataFilePath).isFile()) {
				// 1. target 경로를 dir 이 있는지 확인하고, 없다면 폴더를 생성한다.
				File f = new File(targetPath);
				if(!f.exists()) { f.mkdirs();}
				
				// 2. target 의 password 를 찾는다.
				net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(dataFilePath);
				boolean passwordChecked = false;
				if (zipFile.isEncrypted()) {
					passwordChecked = false;
					List headerList = zipFile.getFileHeaders();
					for (int i=0; i<headerList.size(); i++) {
						net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
						String fileName = fileHeader.getFileName();
						if (fileName.startsWith("time_") &&
							fileName.endsWith(".tmp")) {
							
							String timeString = fileName.substring("time_".length(), fileName.indexOf(".tmp"));
							String key = timeString + "!";
							zipFile.setPassword(key);
							passwordChecked = true;
							break;
						}
					}
				} else {
					passwordChecked = true;
				}
				
				if (passwordChecked) {
					// 3. target 으로 압축을 푼다.
					if (entriesInsideFolder(targetPath, zipFile.getFileHeaders())) {
						extractNote(zipFile, dataFilePath, targetPath);
					} else {
						Log.e(LOG_TAG, "ERROR :: entry outside target folder");
						success = false;
					}
				} else {
					Log.e(LOG_TAG, "ERROR :: wrong password");
					success = false;
				}
			} else {
				Log.e(LOG_TAG, "ERROR :: invalid file format");
				success = false;
			}
		} catch (net.lingala.zip4j.exception.ZipException e) {
			Log.e(LOG_TAG, "GenUnZipDataFile, dataFilePath : " + dataFilePath);
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	/**
	 * The note's own mark (0x46 and the data version) stands where the zip signature belongs: the
	 * signature is put back for the extraction only, then the mark with its version.
	 */
	private static void extractNote(net.lingala.zip4j.core.ZipFile zipFile, String dataFilePath, String targetPath) throws net.lingala.zip4j.exception.ZipException {
		// The mark must be read before writeZipHeader overwrites the same two bytes.
		byte[] mark = new byte[2];
		try (RandomAccessFile file = new RandomAccessFile(dataFilePath, "r")) {
			file.readFully(mark);
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeZipHeader(dataFilePath, false);
		try {
			// zipFile was opened earlier, and the extraction reads the file while it carries the
			// zip signature.
			zipFile.extractAll(targetPath);
		} finally {
			// A fresh RandomAccessFile starts at position 0, so the saved two bytes go back over
			// the signature even when extractAll threw.
			try (RandomAccessFile file = new RandomAccessFile(dataFilePath, "rw")) {
				file.write(mark);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fails as soon as one entry would fall outside folderPath; an empty list passes.
	 */
	private static boolean entriesInsideFolder(String folderPath, List headerList) {
		for (int i=0; i<headerList.size(); i++) {
			net.lingala.zip4j.model.FileHeader header = (net.lingala.zip4j.model.FileHeader)headerList.get(i);
			if (!isInsideFolder(folderPath, header.getFileName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares canonical paths, so '..' and symbolic links are resolved: with base /t, 'a/b' gives
	 * /t/a/b and passes, while '../x' gives /x and fails. The separator-terminated prefix keeps
	 * /t2/x from counting as inside /t. A canonicalization error counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String entryName) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String entry = new File(base, entryName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return entry.equals(base) || entry.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// ---------------------------------------------------------------------------------------
	// Zip Header / Version File
	// ---------------------------------------------------------------------------------------
	public static void writeZipHeader(String path, boolean isMakeZip) {
		// Overwrites only bytes 0 and 1 and leaves all other content untouched. Any exception is
		// printed and swallowed, so a failed stamp is not reported.
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(path, "rw");
			
			byte FZIP_FORMAT[] = { 0x46, 0x04 };
			byte ORIG_FORMAT[] = { 0x50, 0x4b };
			
			if (isMakeZip) {
				randomAccessFile.seek(0);
				randomAccessFile.write(FZIP_FORMAT);
				
			} else {
				randomAccessFile.seek(0);
				randomAccessFile.write(ORIG_FORMAT);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates an empty marker file 'ver_<v>.tmp' in path, where v is the byte that
	 * ConvertManager.readDataVersion returns for versionFolerPath; genUnZipFile passes the archive
	 * path there. The result is also true when the file already existed, since createNewFile then
	 * returns false without throwing.
	 */
	public static boolean createVersionFile(String versionFolerPath, String path) {
		boolean isSuccess = false;
		
		FxUtils.logInfo(LOG_TAG, "[c] CreateVersionFile()+", versionFolerPath);
		
		byte version = ConvertManager.readDataVersion(versionFolerPath);
		String versionFilePath = path + File.separator + "ver_" + version + ".tmp";
		File versionFile = new File(versionFilePath);
		
		try {
			versionFile.createNewFile();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	// 버전 4 의 버전 파일을 생성한다.
	static boolean createFixedVersionFile(String parentPath) {
		// Uses the same marker naming as createVersionFile, so the file is parent/ver_4.tmp, and
		// the same success rule.
		boolean check = false;
		int version = 4;
		
		String versionFilePath = parentPath + File.separator + "ver_" + version + ".tmp";
		File versionFile = new File(versionFilePath);
		
		try {
			versionFile.createNewFile();
			check = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return check;
	}
	
	public static int getVersionFromFolder(String mPath) {
		// Returns -1 when no file name contains 'ver_'. The digits are taken between the last '_'
		// and the last '.', so ver_4.tmp gives 4. Only the first matching file listed is used, and
		// a non-numeric middle throws NumberFormatException.
		int version = -1;
		
		File f = new File(mPath);
		File list[] = f.listFiles();
		for (File file : list) {
			if (file.isFile() && file.getName().contains("ver_")) {
				// 예. ver_1.tmp 의 버전만 추출
				int position = file.getName().lastIndexOf("_") + 1;
				int end = file.getName().lastIndexOf(".");
				version = Integer.valueOf(file.getName().substring(position, end));
				break;
			}
		}
		return version;
	}
	
	/**
	 * Reads the page count from folder/data.book by skipping the int length N and its N bytes; a
	 * missing file or any I/O failure gives 0.
	 */
	public static int getPageCountFromFolder(String fileFolderPath) {
		int totalPageNum = 0;
		
		RandomAccessFile raf = null;
		String file = fileFolderPath + File.separator + "data.book";
		try {
			raf = new RandomAccessFile(file, "rw");
			
			// header
			byte[] preferredBytes = null;
			int thumbnailSize = raf.readInt();
			preferredBytes = new byte[thumbnailSize];
			raf.read(preferredBytes);
			
			// total page
			totalPageNum = raf.readInt();
			Log.e(LOG_TAG, "[c] GetPageCountFromFolder: " + new String(preferredBytes) + ", " + totalPageNum);
			
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			totalPageNum = 0;
		} catch (IOException e) {
			e.printStackTrace();
			totalPageNum = 0;
		}
		
		return totalPageNum;
	}
	
	/**
	 * Document 정보파일을 파일로 저장한다
	 * @param savePath 저장경로
	 * @param document 문서 객체
	 */
	public static NoteDocument encodePageInfoData(String savePath, NoteDocument document) {
		// Returns null without touching disk unless the document has at least one page and
		// pageCount matches pages.size; otherwise any existing file is replaced. The layout is a
		// 1024-byte header whose first 12 bytes are width, height and pageCount, followed by one
		// 130-byte record per page.
		FxUtils.logInfo(LOG_TAG, "[c] EncodingPageInfoData()+", "save info file, path = "+savePath);
		
		if(document==null || document.pageCount<=0 || document.pageCount!=document.pages.size()) {
			Log.e(LOG_TAG, "[c] EncodingPageInfoData : return null");
			return null;
		}
		
		// The else branch creates the parent folders; when the file existed, its folder is already
		// there.
		if( StorageManager.fileExists(savePath) ) {
			StorageManager.deleteFile(savePath);
		} else {
			File folder = new File(savePath).getParentFile();
			if(!folder.exists()) {
				folder.mkdirs();
			}
		}
		
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new FileOutputStream(savePath));
			ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
			headerBuffer.putInt(document.width);
			headerBuffer.putInt(document.height);
			headerBuffer.putInt(document.pageCount);
			dos.write(headerBuffer.array());
			
			// 130 is left and top (4 + 4) plus text 36, font name 50 and colour 36 bytes, the
			// fixed record that decodePageInfoData reads back.
			final int PAGE_MAX_BYTE_SIZE = 130;
			long bufferCapacity = PAGE_MAX_BYTE_SIZE * document.pageCount;
			final int SLOT_BUFFER_BYTE_SIZE = 256*1024;
			// The buffer holds min(130 * pageCount, 256 KiB) bytes: 3 pages give 390, while 5000
			// pages are capped at 262,144, so about 2016 records fit in one slot.
			ByteBuffer buff = ByteBuffer.allocate( (int)(bufferCapacity > SLOT_BUFFER_BYTE_SIZE ? SLOT_BUFFER_BYTE_SIZE : bufferCapacity) );
			for(int i=0; i<document.pageCount; i++) {
				// When less than one record still fits, the filled slot is written and a new
				// buffer is sized for the pages that are left.
				if(StorageManager.hasNoRoom(buff, PAGE_MAX_BYTE_SIZE)) {
					buff.flip();
					dos.write(buff.array());
					bufferCapacity = PAGE_MAX_BYTE_SIZE * (document.pageCount-i);
					buff = ByteBuffer.allocate( (int)(bufferCapacity > SLOT_BUFFER_BYTE_SIZE ? SLOT_BUFFER_BYTE_SIZE : bufferCapacity) );
				}
				NotePage page = document.pages.get(i);
				buff.putInt(page.left);
				buff.putInt(page.top);
				StorageManager.writePaddedString(buff, page.text, 36);
				StorageManager.writePaddedString(buff, page.fontName, 50);
				
				// A null or empty colour is stored as 36 zero bytes; text and fontName get no such
				// guard.
				if( page.fontColor != null && page.fontColor.length() > 0 ) {
					StorageManager.writePaddedString(buff, page.fontColor, 36);
				} else {
					buff.put(new byte[36]);
				}
			}
			// flip sets the limit to the bytes filled, so an empty final buffer is skipped.
			buff.flip();
			if (buff.limit() != 0) {
				dos.write(buff.array());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every exception is printed and swallowed, and the document is returned either way.
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return document;
	}
	
	
	/**
	 * 구 버전 파일의 경우, 버전을 체크후 decoder를 달리한다.
	 */
	public static NoteDocument decodePageInfoData(String filePath) {
		// Returns null when the file is missing or reading fails. The first bytes are compared
		// with the '<PS>' marker to choose between the marker-based layout and the fixed-record
		// layout written by encodePageInfoData.
		FxUtils.logInfo(LOG_TAG, "[c] DecodingPageInfoData()+", "load info file, path = "+filePath);
		
		NoteDocument document = null;
		
		if( StorageManager.fileExists(filePath) ) {
			DataInputStream dis = null;
			
			try {
				File file = new File(filePath);
				
				boolean isPrevious = true;
				// The header is peeked through a separate RandomAccessFile, which is closed before
				// the stream opens, so the stream still starts at byte 0.
				RandomAccessFile fileHeader = new RandomAccessFile(file, "rw");
				byte[] buffer = new byte["<PS>".getBytes().length];
				fileHeader.read(buffer);
				fileHeader.close();
				
				String readFormat = new String(buffer);
				if (!readFormat.equals("<PS>")) {
					isPrevious = false;
				}
				
				dis = new DataInputStream(new FileInputStream( file ));
				
				if (isPrevious) { // 이전버전
					Log.i(LOG_TAG, "DecodingPageInfoData() - previous version");
					// Skips the leading marker that the peek only inspected.
					dis.read(new byte["<PS>".getBytes().length]);
					
					NoteDocument loaded = new NoteDocument();
					
					loaded.width = dis.readInt();
					loaded.height = dis.readInt();
					loaded.pageCount = dis.readInt();
					
					for (int i=0; i<loaded.pageCount; i++) {
						NotePage page = new NotePage();
						// Each page record in this layout starts with the same marker, followed by
						// left and top and then two length-prefixed strings.
						dis.read(new byte["<PS>".getBytes().length]);
						
						// text
						page.left = dis.readInt();
						page.top = dis.readInt();
						// The text's byte length is read into fontSize and the font name's into
						// style, so in this layout those fields hold lengths.
						page.fontSize = dis.readInt();
						byte[] textBuff = new byte[page.fontSize];
						dis.read(textBuff);
						page.text = new String(textBuff);
						
						// fontName
						page.style = dis.readInt();
						byte[] fontBuff = new byte[page.style];
						dis.read(fontBuff);
						page.fontName = new String(fontBuff);
						
						// This layout has no colour, so the field is set to empty rather than left
						// null.
						page.fontColor = "";
						loaded.pages.add(page);
					}
					document = loaded;
					
				} else {
					Log.i(LOG_TAG, "DecodingPageInfoData() - new version");
					NoteDocument loaded = new NoteDocument();
					
					// Reads the whole 1024-byte header, of which only the first three ints are
					// used.
					byte[] docHeader = new byte[1024];
					dis.read(docHeader);
					ByteBuffer docHeaderBuffer = ByteBuffer.wrap( docHeader );
					
					loaded.width = docHeaderBuffer.getInt();
					loaded.height = docHeaderBuffer.getInt();
					loaded.pageCount = docHeaderBuffer.getInt();

					for( int i=0; i<loaded.pageCount; i++) {
						NotePage page = new NotePage();
						
						byte[] pageData = new byte[130];
						dis.read(pageData);
						ByteBuffer pageDataBuffer = ByteBuffer.wrap( pageData );
						
						page.left = pageDataBuffer.getInt();
						page.top = pageDataBuffer.getInt();
						
						// trim strips the zero padding from writePaddedString, because NUL is
						// below space; it also strips any spaces at either end.
						page.text = StorageManager.readStringData(pageDataBuffer, 36).trim();
						page.fontName = StorageManager.readStringData(pageDataBuffer, 50).trim();
						page.fontColor = StorageManager.readStringData(pageDataBuffer, 36).trim();
						
						loaded.pages.add(page);
					}
					document = loaded;
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.e(LOG_TAG, "Not found file.");
		}
		
		return document;
	}
	
	/**
	 * Reads exactly size bytes as a string in the platform charset; when the buffer is null or
	 * shorter than size, it consumes nothing and returns null.
	 */
	static String readStringData(ByteBuffer buffer, int size) {
		String temp = null;
		if( buffer!=null && buffer.remaining() >= size ) {
			byte[] data = new byte[size];
			buffer.get(data);
			temp = new String(data);
		} else {
			Log.e(LOG_TAG, "ERROR[GetStringData] :: wrong param");
		}
		return temp;
	}
	
	/**
	 * 페이지 폴더의 data.page 파일에서 4 바이트 위치의 int 값을 읽는다.
	 * 읽지 못하면 -1 을 반환한다.
	 */
	public static int readPageHeaderInt(String pageFolderPath, int index) {
		// Returns -1 for a null folder or when the file cannot be opened or read; otherwise it
		// returns the second int of pageFolderPath/Page_<index>/data.page.
		int thumbnailSize = -1;
		
		if (pageFolderPath != null) {
			String fxPath = pageFolderPath + File.separator + "Page_" + index;
			File fxPageFile = new File(fxPath + File.separator + "data.page");
			{
				FileInputStream fis = null;
				FileChannel channel = null;
				try {
	    	    	fis = new FileInputStream( fxPageFile );
	    	    	channel = fis.getChannel();
					// Maps at most the first 1 MiB, or the whole file when it is smaller; a file
					// under 8 bytes makes getInt throw BufferUnderflowException, which the
					// IOException handlers do not catch.
					ByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, Math.min(1048576L, channel.size()));
					
					// Byte offset 4 skips the first int; the value is read big-endian, the
					// ByteBuffer default.
					mappedByteBuffer.position(4);
					thumbnailSize = mappedByteBuffer.getInt();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return thumbnailSize;
	}
	
	/**
	 * Document 정보를 파일에 write할 때은 버퍼처리 용이
	 * @param buffer
	 * @param string
	 * @param maxSize
	 */
	static void writePaddedString(ByteBuffer buffer, String string, int maxSize) {
		// Copies at most maxSize bytes of the platform-charset encoding and zero-fills the rest,
		// so each call writes exactly maxSize bytes: 'abc' with 36 gives 3 bytes and 33 zeros, and
		// a 60-byte name with 50 is cut to its first 50 bytes.
		int realSize = string.getBytes().length;
		int newSize = realSize > maxSize ? maxSize : realSize;
		
		ByteBuffer padded = ByteBuffer.allocate(maxSize);
		padded.put(string.getBytes(), 0, newSize);
		
		// The target needs maxSize bytes free, or put throws BufferOverflowException.
		buffer.put(padded.array());
	}
}
