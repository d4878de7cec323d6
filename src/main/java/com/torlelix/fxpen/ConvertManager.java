/*
 * Upgrades saved pen documents from data-format versions 1, 2 and 3 to version 4, either inside a
 * zipped data file or in a plain data directory. Both public entry points copy or unpack the data
 * into one working folder, visit each "Page_" folder and run the per-version steps on that page's
 * data.page in order. They then put the result back: the file path re-zips and encrypts the
 * working folder, and the directory path swaps folders. Steps 1 and 2 patch the page file in place
 * through RandomAccessFile. Step 3 streams it into a new record layout behind a 1024-byte header
 * and then rebuilds or deletes the page's info file. Cancellation through the passed AsyncTask is
 * checked between steps, and most exits after that remove the working folder.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ConvertManager{
	private final int version3Format = 3;
	private final int version2Format = 2;
	/**
	 * Target format. The conversion loops stop when a page reaches this value, and step 3 writes
	 * it into the new page header.
	 */
	private final int currentVersion = 4;
	/**
	 * Only its length is used. updatePageInfo skips that many bytes before the header and before
	 * each page record, and never compares them with this text.
	 */
	private final String pageSeparator = "<PS>";
	
	/**
	 * Set only by convertVersion1Data. It is reset to false at the start of each call and set to
	 * true on an I/O error, and both callers read it right after that call.
	 */
	private boolean convertFailed = false;
	
	/**
	 * Removes the working folder left behind by an earlier run, if there is one, so the next
	 * update starts from an empty folder.
	 */
	public void clearUpdateFolder(Context context) {
		Log.d("ConvertManager", "ClearUpdateFolderIfExist()+");
		if(StorageManager.directoryExists(getUpdateFolder(context)))
			StorageManager.deleteDirectoryRecursive(getUpdateFolder(context));
	}
	
	/**
	 * The version is the single byte at offset 1. A missing file, a read error or a file shorter
	 * than two bytes all give 0. The byte is signed, so stored values above 127 come back
	 * negative.
	 */
	public static byte readDataVersion(String filePath) {
		Log.i("ConvertManager", "CheckDataVersion");
		byte versionValue = 0;
		RandomAccessFile f2Read = null;
		try {
			f2Read = new RandomAccessFile(filePath, "r");
			f2Read.seek(1);
			versionValue = f2Read.readByte();
		} catch (FileNotFoundException e) {
			Log.e("ConvertManager", "ERROR :: CheckDataFileVersion - FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ConvertManager", "ERROR :: CheckDataFileVersion - IOException");
			e.printStackTrace();
		}
		finally{
			if(f2Read != null){
				try {
					f2Read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return versionValue;
	}
	
	//기존 버전 데이터의 업데이트.
	public boolean updateDataFile(Context context, AsyncTask<?, ?, ?> task, String dataFileName, float screenWidth, 
			float screenHeight, boolean isAllUpdate)
	{
		Log.i("ConvertManager", "UpdateDataFile : " + dataFileName);
		byte dataFileVersion = readDataVersion(dataFileName);
		
		// Version 0 means the version byte could not be read. It, the current version and an
		// unknown one (negative or newer) leave the file untouched and count as success.
		if(dataFileVersion <= 0 ||dataFileVersion >= currentVersion){
			
		}
		else{
			Log.d("ConvertManager", "File data version : " + dataFileVersion);
			
			// The working folder lives at a fixed path, so the unpacked tree, the page info files
			// and the "time_" file read below all sit in this one folder. A false result from the
			// unpack ends the update before anything is changed.
			String updateFolder = getUpdateFolder(context); 
			String separator = File.separator;
			if(StorageManager.genUnZipDataFile(updateFolder, dataFileName) == false){
				Log.e("ConvertManager", "Unsupport file : " + dataFileName);
				return false;
			}
			Log.d("ConvertManager", "Complete unzip file.");
			
			// A cancelled task ends the update here with the working folder removed, so the
			// original data file is still untouched.
			if (task != null && task.isCancelled() == true) {
				Log.e("ConvertManager", "Cancel task - 1");
				StorageManager.deleteDirectoryRecursive(updateFolder);
				return false;
			}
			
			// Page folders are expected under "fxdata" at the top of the unpacked tree.
			String zipDataFolder = updateFolder + "/" + "fxdata";
			if(StorageManager.directoryExists(zipDataFolder) == false){
				Log.e("ConvertManager", "Not found data directory : " + zipDataFolder);
				return false;
			}
			
			// Entries that are not directories, or whose path lacks "Page_", are skipped, so stray
			// files in fxdata are ignored.
			String[] pageDataFolderList = (new File(zipDataFolder)).list();
			for(String pageDataFolderName : pageDataFolderList){
				if (task != null && task.isCancelled() == true) {
					Log.e("ConvertManager", "Cancel task - 2");
					StorageManager.deleteDirectoryRecursive(updateFolder);
					return false;
				}
				
				String pageDataFolder = zipDataFolder + separator + pageDataFolderName;
				if(StorageManager.directoryExists(pageDataFolder) ==false )
					continue;
				if(pageDataFolder.contains("Page_") == false )
					continue;
				
				// The page number is the text after the first "Page_". For "Page_12" it is "12",
				// which gives an info file named "12_info.page" at the top of the working folder,
				// beside fxdata rather than inside it.
				String pageNum = pageDataFolderName.substring(pageDataFolderName.indexOf("Page_") + "Page_".length());
				String pageInfoFileName = updateFolder + separator + pageNum + "_" + "info.page";
				String pageDataFileName = pageDataFolder + separator + "data.page";

				// Because the guard above admits only versions 1 to 3, counting up from here
				// always reaches currentVersion.
				byte convertVersion = dataFileVersion;
				// Steps are chained one version at a time. A version 1 page runs steps 1, 2 and 3
				// in turn, and each step rewrites data.page for the next one. Steps 1 and 3 report
				// failure; step 2 logs errors and the loop goes on.
				while(convertVersion!=currentVersion){
					if (task != null && task.isCancelled() == true) {
						Log.e("ConvertManager", "Cancel task - 3");
						StorageManager.deleteDirectoryRecursive(updateFolder);
						return false;
					}
					
					switch(convertVersion){
					case 1:
						convertVersion1Data(pageDataFileName);
						if(convertFailed == true){
							StorageManager.deleteDirectoryRecursive(updateFolder);
							return false;
						}
						break;
					case 2:
						convertVersion2Data(context, pageDataFileName, screenWidth, screenHeight);
						break;
					case 3:
						if(convertVersion3Data(pageDataFileName, screenWidth, screenHeight, isAllUpdate, pageInfoFileName) == false){
							StorageManager.deleteDirectoryRecursive(updateFolder);
							return false;
						}
							
						break;
					}
					convertVersion++;
				}
				
			}
			
			//압축 해제한 파일을 압축. 
			File originalFile = new File(dataFileName);
			// The original file is moved aside so a fresh archive can be built at its path. The
			// cancel and ZipException branches below move it back.
			File originalTempFile = new File(dataFileName + ".tmp");
			originalFile.renameTo(originalTempFile);
			
			ZipFile zipFile = null;
			try {
				// The archive is created at the original path, which is empty after the rename.
				// zip4j creates the archive when the first entry is added.
				zipFile = new ZipFile(originalFile);
				
				ZipParameters param = new ZipParameters();
			
				param.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
				
				// The password comes from the first top-level entry named "time_<x>.tmp": x is cut
				// out and "!" is appended. The entry itself is still added to the archive with
				// everything else.
				String zipName = null;
				String [] listFiles = (new File(updateFolder)).list();
				for(String file : listFiles){
					if(file.startsWith("time_") && file.endsWith(".tmp")){
						zipName = file.substring("time_".length(), file.indexOf(".tmp"));
						break;
					}
				}
				
				param.setEncryptFiles(true);
				param.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				param.setPassword(zipName + "!");
				
				// Each top-level entry of the working folder goes into the archive in turn, files
				// with addFile and folders with addFolder, so fxdata and the info files keep their
				// relative layout.
				File[] filesToDelete = (new File(updateFolder)).listFiles();
				for(File fileToDelete : filesToDelete){
					// On cancel, the backup is renamed back to the original path. If the .tmp file
					// still exists afterwards, whatever is at the original path is deleted
					// instead.
					if (task != null && task.isCancelled() == true) {
						Log.e("ConvertManager", "Cancel task - 4 : Data file renamed");
						originalTempFile.renameTo(originalFile);
						Log.e("ConvertManager", "OriginalFile recovery");
						if(originalTempFile.exists() == true)
							originalFile.delete();
						
						StorageManager.deleteDirectoryRecursive(updateFolder);
						return false;
					}			
					
					if(fileToDelete.isFile())
						zipFile.addFile(fileToDelete, param);
					else
						zipFile.addFolder(fileToDelete, param);
				}		
				
				StorageManager.writeZipHeader(dataFileName, true);
				
				// The backup and the working folder are removed only when the new archive exists
				// at the original path. Otherwise both are left in place.
				if(originalFile.exists() == true){
					originalTempFile.delete();
					StorageManager.deleteDirectoryRecursive(updateFolder);
				}
				
			} catch (ZipException e) {
				// The partial archive is removed, the backup is renamed back and the working
				// folder is cleared, so the caller sees the original file and false.
				e.printStackTrace();
				
				if(originalFile.exists() == true)
					originalFile.delete();

				if(originalTempFile.exists() == true)
					originalTempFile.renameTo(originalFile);
				
				if(StorageManager.directoryExists(updateFolder) == true)
					StorageManager.deleteDirectoryRecursive(updateFolder);
				
				return false;
			}
		}
		
		Log.i("ConvertManager", "UpdateDataFile complete");
		return true;
	}
	
	private String getUpdateFolder(Context context){
		// Shared by both update methods and by clearUpdateFolder. It resolves to a "data_update"
		// folder under the app's internal files directory.
		return context.getFilesDir() + "/" + "data_update";
	}
	
	/**
	 * Converts an unpacked data directory. It returns false for a null or missing path, an
	 * unsupported version, a failed copy, a cancel or a failed step 1 or step 3.
	 */
	public boolean updateDataFromDirectory(Context context, AsyncTask<?, ?, ?> task, String originalPath, 
			float screenWidth, float screenHeight, boolean isAllUpdate){
		Log.i("ConvertManager", "UpdateDataFromDirectory : " + originalPath);
		if(originalPath == null || StorageManager.directoryExists(originalPath) == false){
			Log.e("ConvertManager", "ERROR[UpdateDataFromDirectory] :: Not found directory.");
			return false;
		}
		
		// Unlike updateDataFile, a negative version or one above current is rejected here. Version
		// 0 and the current version count as nothing to do and return true.
		int dataVersion = StorageManager.getVersionFromFolder(originalPath);
		
		if(dataVersion == 0 || dataVersion == currentVersion){
			
		}
		else{
			Log.d("ConvertManager", "Data version : " + dataVersion);
			if(dataVersion < 0 || dataVersion > currentVersion){
				Log.e("ConvertManager", "Unsupported data version : " + dataVersion);
				return false;
			}
			
			File originalDataFolder = new File(originalPath);
			File tempDataFolder = new File(getUpdateFolder(context));
			try {
				// All conversion runs on a copy, so the original directory stays as it was until
				// the swap below.
				StorageManager.copyDirectory(originalDataFolder, tempDataFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
			
			
			if (task != null && task.isCancelled() == true) {
				Log.e("ConvertManager", "Cancel task - 1");
				StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
				return false;
			}
			
			String zipDataFolder = tempDataFolder.getAbsolutePath() + "/" + "fxdata";
			if(StorageManager.directoryExists(zipDataFolder) == false){
				Log.e("ConvertManager", "Not found data directory : " + zipDataFolder);
				return false;
			}
			
			String separator = File.separator;
			
			String[] pageDataFolderList = (new File(zipDataFolder)).list();
			for(String pageDataFolderName : pageDataFolderList){
				if (task != null && task.isCancelled() == true) {
					Log.e("ConvertManager", "Cancel task - 2");
					StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
					return false;
				}
				
				String pageDataFolder = zipDataFolder + separator + pageDataFolderName;
				if(StorageManager.directoryExists(pageDataFolder) ==false )
					continue;
				if(pageDataFolder.contains("Page_") == false )
					continue;
				
				String pageNum = pageDataFolderName.substring(pageDataFolderName.indexOf("Page_") + "Page_".length());
				String pageInfoFileName = tempDataFolder.getAbsolutePath() + separator + pageNum + "_" + "info.page";
				String pageDataFileName = pageDataFolder + separator + "data.page";
				
				// This runs the same chained steps as updateDataFile, with the same failure rules
				// for steps 1, 2 and 3.
				int convertVersion = dataVersion;
				while(convertVersion!=currentVersion){
					if (task != null && task.isCancelled() == true) {
						Log.e("ConvertManager", "Cancel task - 3");
						StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
						return false;
					}
					
					switch(convertVersion){
					case 1:
						convertVersion1Data(pageDataFileName);
						if(convertFailed == true){
							StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
							return false;
						}
						break;
					case 2:
						convertVersion2Data(context, pageDataFileName, screenWidth, screenHeight);
						break;
					case 3:
						if(convertVersion3Data(pageDataFileName, screenWidth, screenHeight, isAllUpdate, pageInfoFileName) == false){
							StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
							return false;
						}
							
						break;
					}
					convertVersion++;
				}
				
			}
			
			// The original directory is moved aside before the converted copy is moved into its
			// place, and is put back if that fails.
			File backupDataFolder = new File(originalDataFolder.getAbsolutePath() + ".tmp");
			// If the original cannot be moved aside, the converted copy is dropped and nothing
			// else changes.
			if(originalDataFolder.renameTo(backupDataFolder) == false){
				StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
				return false;
			}
			// When the rename fails, the copy is duplicated into the original path instead. If
			// that copy throws, the partial directory is removed and the backup is renamed back.
			if(tempDataFolder.renameTo(originalDataFolder) == false){
				try {
					StorageManager.copyDirectory(tempDataFolder, originalDataFolder);
				} catch (IOException e1) {
					e1.printStackTrace();
					StorageManager.deleteDirectoryRecursive(originalPath);
					backupDataFolder.renameTo(originalDataFolder);
					StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
					return false;
				}
				StorageManager.deleteDirectoryRecursive(tempDataFolder.getAbsolutePath());
			}
			// The backup is removed only after the new data sits at the original path.
			StorageManager.deleteDirectoryRecursive(backupDataFolder.getAbsolutePath());
			
			// The version marker is replaced. The first file whose name contains "ver_" and can be
			// deleted triggers createFixedVersionFile, and the loop stops. If no such file exists,
			// no marker is written.
			File[] files = (new File(originalPath)).listFiles();
			
			for(File file : files){
				if(file.isFile() == false)
					continue;
				
				if(file.getName().contains("ver_") == false)
					continue;
				
				if(file.delete() == true){
					StorageManager.createFixedVersionFile(originalPath);
					break;
				}
			}
		}
		
		Log.i("ConvertManager", "UpdateDataFile complete");
		return true;
	}
	
	/**
	 * The version 1 page layout is an int layer count, then records each starting with an int
	 * type. A type 2 record holds an int, 16 bytes, an int brush size, an int stroke count, and
	 * then per stroke an int state, an int byte length and that many float bytes. Any other type
	 * is an int length followed by that many bytes. Stroke floats are scaled and written back over
	 * the same bytes, so the file size never changes.
	 */
	private void convertVersion1Data(String filePath) {
		Log.i("ConvertManager", "UpdateData_from_Version_1, filePath : " + filePath);
		convertFailed = false;
		RandomAccessFile f2Read = null;
		try {
			f2Read = new RandomAccessFile(filePath, "rw");
			final int layerCount = f2Read.readInt(); 

			for (int i = 0; i < layerCount; i++) {
				int type = f2Read.readInt();
				if (type == 2) { // Stroke
					f2Read.readInt();
					f2Read.skipBytes(16);
					final int brushSize = f2Read.readInt();
					final int strokeCount = f2Read.readInt();

					for (int j = 0; j < strokeCount; j++) {
						int stateNum = f2Read.readInt();
						// A negative length, or one longer than the rest of the file, raises
						// IOException, which marks the conversion as failed.
						int bytes = checkedLength(f2Read.readInt(), f2Read.length() - f2Read.getFilePointer());
						// The buffer is rounded down to whole floats. For 100 bytes this gives 25
						// floats and a 100-byte buffer.
						float[] jointData = new float[bytes / 4];
						byte[] buffer = new byte[jointData.length * 4];

						long seekPosition = f2Read.getFilePointer();
						f2Read.read(buffer);

						// The ByteBuffer is big-endian by default, which matches how
						// RandomAccessFile reads and writes ints, so the floats keep their on-disk
						// order.
						ByteBuffer jointBuffer = ByteBuffer.wrap(buffer);
						FloatBuffer jointFloatBuffer = jointBuffer.asFloatBuffer();
						jointFloatBuffer.get(jointData);

						scaleFloatData(jointData, brushSize, stateNum);

						ByteBuffer byteBuffer = ByteBuffer.allocate(jointData.length * 4);
						FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
						floatBuffer.put(jointData);
						byteBuffer.flip();

						// The same number of bytes is written back from the saved offset. This
						// leaves the pointer at the end of this stroke's data, where the next
						// stroke starts.
						f2Read.seek(seekPosition);
						f2Read.write(byteBuffer.array());
					}

				} else { // Text, Image
					// Text and image records are skipped using their own leading length.
					int bytes = f2Read.readInt();
					f2Read.skipBytes(bytes);
				}
			}

		} catch (FileNotFoundException e) {
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_1 - FileNotFoundException");
			convertFailed = true;
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_1 - IOException");
			convertFailed = true;
			e.printStackTrace();
		}
		finally{
			if(f2Read != null){
				try {
					f2Read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Version 2 pages get three repairs. Image records with an unset size get one from the
	 * bitmap's bounds, text records get a size measured from their text, and strokes get bad
	 * coordinates replaced. Errors are only logged, so the caller always moves on to step 3.
	 */
	private void convertVersion2Data(Context context, String filePath, float screenWidth, float screenHeight) {
		Log.i("ConvertManager", "UpdateData_from_Version_2, filePath : " + filePath);
		RandomAccessFile f2Read = null;
		try {
			f2Read = new RandomAccessFile(filePath, "rw");
			final int layerCount = f2Read.readInt(); 
			
			for (int i = 0; i < layerCount; i++) {
				int type = f2Read.readInt();
				// The int at recordStart is the record's total length. Jumping back to it
				// and skipping that many bytes keeps the pointer on the next record whatever
				// fields were read.
				if (type == 3) { // Image
					long recordStart = f2Read.getFilePointer();		
					f2Read.skipBytes(4);
					int filePathLength = checkedLength(f2Read.readInt(), f2Read.length() - f2Read.getFilePointer());
					byte[] bytePath = new byte[filePathLength];
					f2Read.read(bytePath);
					String imagePath = new String(bytePath);
					// The last 10 characters are "/data.page" (separator plus nine), so
					// ".../Page_3/data.page" becomes ".../Page_3" and the image is looked up in
					// its "image" subfolder.
					String fullPath = filePath.substring(0, filePath.length()-10);
					fullPath = fullPath + "/" + "image" + File.separator + imagePath;
					f2Read.skipBytes(8);
					long next_seekPosition = f2Read.getFilePointer();
					float width = f2Read.readFloat();
					float height = f2Read.readFloat();
					// A zero or negative width or height counts as unset. The scaled bitmap size
					// is then written over those two floats.
					if(width<=0.0f || height<=0.0f){						
						float [] scaledSize = getImageSize(context, fullPath, screenWidth, screenHeight);
						ByteBuffer byteBuffer = ByteBuffer.allocate(scaledSize.length * 4);
						FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
						floatBuffer.put(scaledSize);
						byteBuffer.flip();
						
						f2Read.seek(next_seekPosition);
						f2Read.write(byteBuffer.array());
						
						f2Read.seek(recordStart);
						int bytes = f2Read.readInt();
						f2Read.skipBytes(bytes);
					}else{
						f2Read.seek(recordStart);
						int bytes = f2Read.readInt();
						f2Read.skipBytes(bytes);
					}

				} else if(type == 4){ // Text
					// The text record holds the int record length at recordStart, then 4 skipped
					// bytes and an int that is passed on as the font scale. After 12 more bytes
					// comes the size slot, then 12 more bytes, three style flag bytes, a font path
					// and the text.
					long recordStart = f2Read.getFilePointer();		
					f2Read.skipBytes(4);
					int bytes = f2Read.readInt();
					f2Read.skipBytes(12);
					long next_seekPosition = f2Read.getFilePointer();
					f2Read.skipBytes(12);
					
					byte[] booleans = new byte[3];
					f2Read.read(booleans);
					boolean isBold = booleans[0] == 1;
					boolean isItalic = booleans[1] == 1;
					boolean isUnderLine = booleans[2] == 1;
			
					//Typeface
					String fontPath = null;
					int fontLength = f2Read.readInt();
					if(fontLength != 0){
						// A font path length of 0 means no font, and measureTextData then uses its
						// default.
						byte[] fontBytes = new byte[checkedLength(fontLength, f2Read.length() - f2Read.getFilePointer())];
						f2Read.read(fontBytes);
						fontPath = new String(fontBytes);
					}
					
					//Context
					int contenBytes = checkedLength(f2Read.readInt(), f2Read.length() - f2Read.getFilePointer());
					byte[] contextBytes = new byte[contenBytes];
					f2Read.read(contextBytes);
					String bodyText = new String(contextBytes);

					// Two floats, width and height, are written at the size slot. The code then
					// jumps back to the record length to reach the next record.
					float [] scaledSize = measureTextData(
							context, bodyText, fontPath, 
							bytes, 
							isBold, isItalic, isUnderLine, 
							screenWidth, screenHeight);
					
					ByteBuffer byteBuffer = ByteBuffer.allocate(scaledSize.length * 4);
					FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
					floatBuffer.put(scaledSize);
					byteBuffer.flip();
					
					f2Read.seek(next_seekPosition);
					f2Read.write(byteBuffer.array());
					
					
					f2Read.seek(recordStart);
					int recordLength = f2Read.readInt();
					f2Read.skipBytes(recordLength);
					
				}else{
					// A stroke record skips 32 bytes of fixed fields before its int byte length.
					// Only this one float block is read and written per stroke record.
					f2Read.skipBytes(4);
					f2Read.skipBytes(16);
					f2Read.skipBytes(4);
					f2Read.skipBytes(4);
					f2Read.skipBytes(4);
					int strokeByte = checkedLength(f2Read.readInt(), f2Read.length() - f2Read.getFilePointer());
					
					long pre_seekPosition = f2Read.getFilePointer();
					float[] jointData = new float[strokeByte / 4];
					byte[] buffer = new byte[jointData.length * 4];			
					f2Read.read(buffer);
					ByteBuffer jointBuffer = ByteBuffer.wrap(buffer);
					FloatBuffer jointFloatBuffer = jointBuffer.asFloatBuffer();
					jointFloatBuffer.get(jointData);
					
					// Each joint is 12 floats, three vertices of four floats each. For 480 bytes
					// this gives 120 floats and 10 joints. Any floats past the last whole joint
					// are written back unchanged.
					int jointCount = (strokeByte / 4) / 4 / 3;
					
					// NaN / Infinite 좌표를 가진 joint 는 기본값으로 대체
					for(int k=0; k<jointCount; k++){
						if(
								Float.isNaN(jointData[k*12 + 0]) || Float.isNaN(jointData[k*12 + 1]) || Float.isNaN(jointData[k*12 + 4])
								|| Float.isNaN(jointData[k*12 + 5]) || Float.isNaN(jointData[k*12 + 8]) || Float.isNaN(jointData[k*12 + 9])
							)
						{
							// The joint's x and y slots (offsets 0, 1, 4, 5, 8, 9) become 100 and
							// the third slot of each vertex becomes 0. The fourth slots (3, 7, 11)
							// are kept.
							jointData[k*12 + 2] = 0;
							jointData[k*12 + 6] = 0;
							jointData[k*12 + 10] = 0;
							
							jointData[k*12 + 1] = 100;
							jointData[k*12 + 0] = 100;
							jointData[k*12 + 5] = 100;
							jointData[k*12 + 4] = 100;
							jointData[k*12 + 9] = 100;
							jointData[k*12 + 8] = 100;
						}
						
						if(
								Float.isInfinite(jointData[k*12 + 0]) || Float.isInfinite(jointData[k*12 + 1]) || Float.isInfinite(jointData[k*12 + 4])
							|| Float.isInfinite(jointData[k*12 + 5]) || Float.isInfinite(jointData[k*12 + 8]) || Float.isInfinite(jointData[k*12 + 9])
						)
						{
							jointData[k*12 + 2] = 0;
							jointData[k*12 + 6] = 0;
							jointData[k*12 + 10] = 0;
							
							jointData[k*12 + 1] = 100;
							jointData[k*12 + 0] = 100;
							jointData[k*12 + 5] = 100;
							jointData[k*12 + 4] = 100;
							jointData[k*12 + 9] = 100;
							jointData[k*12 + 8] = 100;
						}
					}
					
					// The repaired floats are written back over the same bytes they came from.
					ByteBuffer byteBuffer = ByteBuffer.allocate(strokeByte);
					FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
					floatBuffer.put(jointData);
					byteBuffer.flip();
					
					f2Read.seek(pre_seekPosition);
					f2Read.write(byteBuffer.array());
				}
			}

		} catch (FileNotFoundException e) {
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_2 - FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_2 - IOException");
			e.printStackTrace();
		}
		finally{
			if(f2Read != null){
				try {
					f2Read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * The version 3 page is read through mapped windows of at most 1 MiB. Version 4 records go to
	 * data.page.tmp after a 1024-byte reserved area. Image records whose file is missing and text
	 * records with empty text are dropped. The real header is written last, and the original is
	 * replaced only if every stage succeeds.
	 */
	private boolean convertVersion3Data(String filePath, float screenWidth, float screenHeight, boolean isInsertEmptyPage, String pageInfoFilePath) {
		Log.i("ConvertManager", "UpdateData_from_Version_3, filePath : " + filePath);
		
		boolean jobDone = true;
		
		File file = new File(filePath);
		File tempFile = new File(filePath + ".tmp");
		
		FileInputStream fis = null;
		FileChannel ibc = null;
		
		FileOutputStream os = null;
		FileChannel obc = null;
		
		int objectCount = 0;
		// The input window is 1 MiB, and the output buffer is 1048576 * 3 / 12 = 262144 bytes, the
		// same chunk size flushIfFull uses.
		int FILE_SIZE = 1024 * 1024;
		int OUTPUT_BUFFER_SIZE = FILE_SIZE * 3/12;
		
		try {
			long INPUT_START_ADDRESS = 0; 
			
			fis = new FileInputStream(file);
			ibc = fis.getChannel();
			
			// The first window covers at most 1 MiB from the start of the file, and
			// INPUT_START_ADDRESS then marks where the next mapping begins.
			long INPUT_LENGTH = Math.min(FILE_SIZE, ibc.size() - INPUT_START_ADDRESS);
			
			ByteBuffer ibf = ibc.map(FileChannel.MapMode.READ_ONLY, INPUT_START_ADDRESS, INPUT_LENGTH);
			
			INPUT_START_ADDRESS = INPUT_START_ADDRESS + INPUT_LENGTH;
			
			os = new FileOutputStream(tempFile);
			obc = os.getChannel();
			ByteBuffer obf = ByteBuffer.allocateDirect(OUTPUT_BUFFER_SIZE);
			// Output starts at offset 1024, so the header can be written at offset 0 once the
			// kept-record count is known.
			obc.position(1024);
			
			int dataLen = 0;
			
			// The first int of the version 3 page is the number of records to read.
			int dataCount = ibf.getInt();
			Log.e("ConvertManager", "data list size[convert before] : " + dataCount);
			for (int i = 0; i < dataCount; i++) {
				// Each record starts with two ints, the type and the body length in bytes.
				int[] dataInfo = new int[2];
				int typeByte = dataInfo.length * 4;
				
				// 남은 입력이 부족하면 다음 영역을 매핑해서 이어 붙임
				if(hasNoRoom(ibf, typeByte)){
					// When fewer than 8 bytes remain, the leftovers go into a new 8-byte buffer
					// and the missing bytes are mapped from the file right after the last read.
					// For example, 3 bytes left means 5 more are mapped.
					byte[] bytes = new byte[ibf.remaining()];
					ibf.get(bytes, 0, ibf.remaining());
					
					dataLen =typeByte;
					long _seekLen = dataLen - bytes.length;
					ibf = ByteBuffer.allocateDirect((int) dataLen);
					ibf.put(bytes);
					ByteBuffer mappedByteBuffer = ibc.map(FileChannel.MapMode.READ_ONLY, INPUT_START_ADDRESS, _seekLen); 
					ibf.put(mappedByteBuffer);
					INPUT_START_ADDRESS += _seekLen;
					
					ibf.position(0);
				}
				
				// asIntBuffer reads from the current position without moving it, so the position
				// is advanced by hand by the 8 bytes just read.
				ibf.asIntBuffer().get(dataInfo);
				ibf.position(ibf.position() + typeByte);
				
				dataLen = dataInfo[1];
				// When the body does not fit, the leftovers are joined with bytes mapped from the
				// file. The new window is 1 MiB, or the body length if that is larger, cut to what
				// is left of the file. With 100 bytes left and a 300-byte body, the window is 100
				// + 1048476 bytes when the file is large enough.
				if(hasNoRoom(ibf, dataLen)){
					byte[] bytes = new byte[ibf.remaining()];
					ibf.get(bytes, 0, ibf.remaining());
					
					if(dataLen <= FILE_SIZE){
						dataLen = FILE_SIZE;
					}
					
					long _seekLen = dataLen - bytes.length;
					long remainSize = ibc.size() - INPUT_START_ADDRESS;
					
					if(remainSize < _seekLen){
						_seekLen = remainSize;
						dataLen = (int) (remainSize + bytes.length);
					}
					
					ibf = ByteBuffer.allocateDirect((int) dataLen);
					ibf.put(bytes);
					ByteBuffer mappedByteBuffer = ibc.map(FileChannel.MapMode.READ_ONLY, INPUT_START_ADDRESS, _seekLen); 
					ibf.put(mappedByteBuffer);
					INPUT_START_ADDRESS += _seekLen;
					
					ibf.position(0);
				}
				
				// An image body is an int name length, the name bytes and five floats.
				if(dataInfo[0] == 3){ // Image
					int imagePathLength = checkedLength(ibf.getInt(), ibf.remaining());
					byte[] imageNameByte = new byte[imagePathLength];
					ibf.get(imageNameByte);
					String imageFileName = new String(imageNameByte);
					String imageFilePath = file.getParent() + "/" + "image" + File.separator + imageFileName;
					
					float bottom = ibf.getFloat();
					float left = ibf.getFloat();
					float right = ibf.getFloat();
					float top = ibf.getFloat();
					float zoom = ibf.getFloat();

					if(StorageManager.fileExists(imageFilePath) == true){
						// The body size is the name bytes plus 24: a 4-byte length and five
						// floats. flushIfFull is asked for 8 more bytes to cover the type and size
						// ints.
						int dataSize = imageFileName.getBytes().length + 4 + 4 + 4 + 4 + 4 + 4;
						obf = flushIfFull(obc, obf, dataSize + 8);
						
						obf.putInt(dataInfo[0]);
						obf.putInt(dataSize);
						
						obf.putInt(imageFileName.getBytes().length);
						obf.put(imageFileName.getBytes());
						
						obf.putFloat(bottom);
						obf.putFloat(left);
						obf.putFloat(right);
						obf.putFloat(top);
						obf.putFloat(zoom);
						objectCount ++;
					}else{						
						Log.e("ConvertManager", "FXImageData imageFilePath no file.");
					}
						
				}
				else if (dataInfo[0] == 4){ // Text
					// The version 3 text body is two ints, five floats, three flag bytes, then a
					// typeface and a text, each with an int length. The version 4 record written
					// below puts the typeface first and the five floats last.
					int sizeOfContext = ibf.getInt();
					int sizeOfTypeface = ibf.getInt();
					
					float bottom = ibf.getFloat();
					float left = ibf.getFloat();
					float right = ibf.getFloat();
					float top = ibf.getFloat();
					float zoom = ibf.getFloat();
					
					byte isBold = ibf.get();
					byte isItalic = ibf.get();
					byte isUnderLine = ibf.get();
					String typefacePath = null;
					String context = null;
						
					int lengthOfTypeface = ibf.getInt();
					if(lengthOfTypeface > 0){
						byte[] typefaceByte= new byte[checkedLength(lengthOfTypeface, ibf.remaining())];
						ibf.get(typefaceByte);
						typefacePath = new String(typefaceByte);
					}
					
					int contextLength = ibf.getInt();
					if(contextLength > 0){
						byte[] textByte= new byte[checkedLength(contextLength, ibf.remaining())];
						ibf.get(textByte);
						context = new String(textByte);
					}
					
					if(contextLength > 0){
						int dataSize = 0;
						if(lengthOfTypeface > 0 && typefacePath != null){
							dataSize += 4 + lengthOfTypeface;
						}else{							
							dataSize += 4;
						}
						
						// With no typeface and 10 text bytes, the size is 4 + (4+1+1+1+4+4+10+20)
						// = 49, and the record takes 57 bytes including type and size.
						dataSize += 4 + 1+ 1+ 1+ 4+ 4 + context.getBytes().length
								+ 4 + 4 + 4 + 4 + 4;
						obf = flushIfFull(obc, obf, dataSize + 8);
						obf.putInt(dataInfo[0]);
						obf.putInt(dataSize);
						
						if(lengthOfTypeface > 0 && typefacePath != null){
							obf.putInt(lengthOfTypeface);
							obf.put(typefacePath.getBytes());
						}
						else{
							obf.putInt(0);
						}
						
						obf.putInt(sizeOfContext);
						obf.put(new byte[]{isBold, isItalic, isUnderLine});
						obf.putInt(sizeOfTypeface);
						obf.putInt(contextLength);
						obf.put(context.getBytes());
						
						obf.putFloat(bottom);
						obf.putFloat(left);
						obf.putFloat(right);
						obf.putFloat(top);
						obf.putFloat(zoom);
						
						objectCount ++;
					}
					else{
						
						Log.e("ConvertManager", "FXTextData text length is 0.");
					}
						
				}else{
					// A stroke body is four color floats, an int z index, an int buffer count, and
					// per buffer an unused int, a byte length and the floats. Buffers with zero
					// length are dropped.
					Stroke stroke = new Stroke(dataInfo[0], 1);
					ArrayList<VertexBuffer> buffers = new ArrayList<VertexBuffer>();
					float[] colors = new float[4];
					// asFloatBuffer does not advance ibf, so the position is moved past the 16
					// color bytes by hand.
					ibf.asFloatBuffer().get(colors);
					ibf.position(ibf.position() + colors.length * 4);

					int zIndex = ibf.getInt();
					int bufferCount = ibf.getInt();
					for(int i2=0; i2<bufferCount; i2++){
						ibf.getInt();
						
						int jointBytes = ibf.getInt();
						if(jointBytes > 0){ //입력된 데이터가 있는 경우에만
							float[] PointsArray = new float[checkedLength(jointBytes, ibf.remaining()) / 4];
							ibf.asFloatBuffer().get(PointsArray);
							ibf.position(ibf.position() + PointsArray.length * 4);
							
							// The same joint repair as in step 2 runs here, on 12-float joints
							// with 100 for x and y and 0 for the third slots.
							int jointCount = PointsArray.length / 4/3;
							for(int k=0; k<jointCount; k++){
								if(
										Float.isNaN(PointsArray[k*12 + 0]) || Float.isNaN(PointsArray[k*12 + 1]) || Float.isNaN(PointsArray[k*12 + 4])
										|| Float.isNaN(PointsArray[k*12 + 5]) || Float.isNaN(PointsArray[k*12 + 8]) || Float.isNaN(PointsArray[k*12 + 9])
									)
								{
									PointsArray[k*12 + 2] = 0;
									PointsArray[k*12 + 6] = 0;
									PointsArray[k*12 + 10] = 0;
									
									PointsArray[k*12 + 1] = 100;
									PointsArray[k*12 + 0] = 100;
									PointsArray[k*12 + 5] = 100;
									PointsArray[k*12 + 4] = 100;
									PointsArray[k*12 + 9] = 100;
									PointsArray[k*12 + 8] = 100;
								}
								
								if(
										Float.isInfinite(PointsArray[k*12 + 0]) || Float.isInfinite(PointsArray[k*12 + 1]) || Float.isInfinite(PointsArray[k*12 + 4])
									|| Float.isInfinite(PointsArray[k*12 + 5]) || Float.isInfinite(PointsArray[k*12 + 8]) || Float.isInfinite(PointsArray[k*12 + 9])
								)
								{
									PointsArray[k*12 + 2] = 0;
									PointsArray[k*12 + 6] = 0;
									PointsArray[k*12 + 10] = 0;
									
									PointsArray[k*12 + 1] = 100;
									PointsArray[k*12 + 0] = 100;
									PointsArray[k*12 + 5] = 100;
									PointsArray[k*12 + 4] = 100;
									PointsArray[k*12 + 9] = 100;
									PointsArray[k*12 + 8] = 100;
								}
							}
							buffers.add(new VertexBuffer(PointsArray));
						}
					}
						
					stroke.setLayer(zIndex);
					stroke.setColor(colors);
					stroke.setPoints(buffers);
					obf = writeDrawObject(stroke, obc, obf);
					objectCount ++;
				}
			}
			
			// Bytes still buffered after the last record are written out. An empty buffer is
			// skipped.
			obf.flip();
			if(obf.limit() != 0)
				obc.write(obf);
			
			Log.e("ConvertManager", "data list size[convert after] : " + objectCount);
			
			// The header is built with version 4 and the kept-record count and written at offset
			// 0. The flip means only the header's own bytes are written, not the whole 1024.
			ByteBuffer dataHeaderBuffer = ByteBuffer.allocateDirect(1024);
			DataHeader dataHeader = new DataHeader();
			dataHeader.setVersion(currentVersion);
			dataHeader.setCount(objectCount);
			
			obc.position(0); 
			dataHeaderBuffer.put(dataHeader.toBytes());
			dataHeaderBuffer.flip();
			obc.write(dataHeaderBuffer);
			
			// When requested, an info file whose record count matches gets updated. If records
			// were dropped, it is rebuilt with one page ending at objectCount - 1. Without the
			// request, the info file is deleted.
			if(isInsertEmptyPage == true){
				if(dataCount == objectCount){
					jobDone = updatePageInfo(new File(pageInfoFilePath), objectCount);
				}
				else{
					jobDone = forceCreateInfoFile(new File(pageInfoFilePath), objectCount -1);
				}
			}
			else{
				if(StorageManager.fileExists(pageInfoFilePath) == true)
					StorageManager.deleteFile(pageInfoFilePath);
			}

		} catch (FileNotFoundException e) {
			jobDone = false;
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_3 - FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			jobDone = false;
			Log.e("ConvertManager", "ERROR :: UpdateData_from_Version_3 - IOException");
			e.printStackTrace();
		}
		finally{
			try {
				if (ibc != null) ibc.close();
		        if (fis != null) fis.close();
		        if (obc != null) obc.close();
		        if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// On success the temp file is renamed over data.page. Deleting it afterwards removes it
		// when the job failed or the rename did not happen.
		if(StorageManager.fileExists(tempFile.getAbsolutePath()) == true){
			if(jobDone == true){
				tempFile.renameTo(file);
			}
			tempFile.delete();
		}
		
		return jobDone;
	}
	
	/**
	 * A version 4 stroke record is type 2, then the body size and the body. The size is 16 color
	 * bytes + 4 + 4 + (4 + floats * 4) per buffer, so one buffer of 24 floats gives 124, and 132
	 * bytes are reserved. The buffer it returns may be a new one, and callers must keep using it.
	 */
	private ByteBuffer writeDrawObject(Stroke stroke, FileChannel obc, ByteBuffer obf) throws IOException{
		ArrayList<FloatBuffer> buffersList = new ArrayList<FloatBuffer>();
		ArrayList<VertexBuffer> vBuffers = stroke.getPoints();
		float[] colors = stroke.getColor();
		
		int typeByte = colors.length * 4 + 0;
		int zIndex = stroke.getLayer(); 
		int bufferCount = vBuffers.size();
		
		typeByte += 4;
		typeByte += 4;
		
		for(int j=0; j<bufferCount; j++)
		{
			FloatBuffer buffer = vBuffers.get(j).getBuffer();
			buffersList.add(buffer);
			
			int bufferSize = 4 + buffer.capacity() * 4;
			typeByte += bufferSize;
		}
		
		obf = flushIfFull(obc, obf, typeByte + 8);
		obf.putInt(2);
		obf.putInt(typeByte);

		obf.asFloatBuffer().put(colors);
		obf.position(obf.position() + colors.length * 4);
		obf.putInt(zIndex);
		obf.putInt(bufferCount);
		
		for(int j=0; j<bufferCount; j++)
		{
			FloatBuffer buffer = buffersList.get(j);
			int bufferSize = buffer.capacity() * 4;
			obf.putInt(bufferSize);
			
			// The size written above uses capacity, so each FloatBuffer is expected to sit at
			// position 0 with its limit at capacity. The view does not move obf, hence the manual
			// advance.
			obf.asFloatBuffer().put(buffer);
			obf.position(obf.position() + bufferSize);
		}
		
		buffersList.clear();
		
		return obf;
	}
	
	/**
	 * The old info file holds a separator-length prefix and three ints (index, unused, page
	 * count), then per page a prefix, two ints and a cover string and a title string, each with an
	 * int length. It is rewritten as a 1024-byte header of -1, 0 and the page count, followed by
	 * fixed 130-byte records. A missing file or any exception falls back to forceCreateInfoFile.
	 */
	private boolean updatePageInfo(File ifFile, int pageCount){
		
		boolean ifUpdated = false;
		if(ifFile != null){
			if(ifFile.exists() == true){
				Log.d("ConvertManager", "UpdatePageInfo_from_3()+, file : " + ifFile.getName());
				
				int pageSaperatorLength = this.pageSeparator.length();
				File ifTempFile = new File(ifFile.getAbsolutePath() + ".tmp");
				
				DataInputStream ifReader = null;
				DataOutputStream ifWriter = null;
				try {
					ifReader = new DataInputStream(new FileInputStream(ifFile));
					ifWriter = new DataOutputStream(new FileOutputStream(ifTempFile));
					
					int pageSaperatorIndexLen = 0;
					byte [] preBuffer = new byte[pageSaperatorLength];
					
					//<PS>
					ifReader.read(preBuffer);
					
					pageSaperatorIndexLen = ifReader.readInt(); 
					
					ifReader.readInt(); 
					
					int pageSize = ifReader.readInt();
					
					// Only a first int from -1 to 2 is accepted. Any other value returns false
					// without the fallback.
					if(pageSaperatorIndexLen >= -1 && pageSaperatorIndexLen <=2){ 
					
						ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
						headerBuffer.putInt(-1);
						headerBuffer.putInt(0);
						headerBuffer.putInt(pageSize);
						ifWriter.write(headerBuffer.array());
						
						// The buffer holds 130 bytes per page, capped at 262144. Ten pages need
						// 1300 bytes, while 3000 pages would need 390000 and get the cap.
						int outBufferSize = 130 * pageSize;
						outBufferSize = outBufferSize>262144? 262144:outBufferSize;
						
						ByteBuffer outputBuffer = ByteBuffer.allocate(outBufferSize);
						
						
						byte [] initBlBuffer = new byte [36];
						for(int i=0; i<pageSize ;i++){
							//<PS>
							ifReader.read(preBuffer);
							
							int preCountryCode = ifReader.readInt();
							int countryCode = ifReader.readInt();
							// Only the last page's second int is replaced, with pageCount - 1, the
							// index of the last kept object.
							if(i == pageSize -1){
								countryCode = pageCount-1;
							}
							
							//coverDataSize
							int coverBufferSize = ifReader.readInt();
							
							//coverData
							byte [] coverBuffer = new byte[checkedLength(coverBufferSize, ifReader.available())];
							ifReader.read(coverBuffer);
							String coverStr = new String(coverBuffer);
							
							
							//pageTitleSize
							int pageTitleSize = ifReader.readInt();
							//pageTitleData
							byte [] pageTitleBuffer = new byte[checkedLength(pageTitleSize, ifReader.available())];
							ifReader.read(pageTitleBuffer);
							String titleStr = new String(pageTitleBuffer);
						
							// 130 = 4 + 4 + 36 + 50 + 36, the two ints, a cover field, a title
							// field and a zero tail.
							int outSaveLen = 130; // preCountryCode + countryCode + 36+ 50+ 36;
							
							// When a record no longer fits, the buffer is written out and replaced
							// by one sized for the pages still left, under the same cap.
							if(outputBuffer.remaining() < outSaveLen){
								outputBuffer.flip();
								ifWriter.write(outputBuffer.array());
								
								outBufferSize = 130 * (pageSize - i);
								outBufferSize =outBufferSize>262144? 262144:outBufferSize;
								outputBuffer = ByteBuffer.allocate(outBufferSize);
							}
							
							outputBuffer.putInt(preCountryCode);
							outputBuffer.putInt(countryCode);
							
							// The cover and title are copied only if they are not one of the two
							// placeholder ids. Placeholder values become zero-filled fields.
							if(isLoggedIn(coverStr)){
								writeFixedString(outputBuffer, coverStr, 36);
							}
							else{
								outputBuffer.put(new byte [36]);
							}
							
							if(isLoggedIn(titleStr)){
								writeFixedString(outputBuffer, titleStr, 50);
							}
							else{
								outputBuffer.put(new byte[50]);
							}
							
							outputBuffer.put(initBlBuffer);
						}
						
						outputBuffer.flip();
						if(outputBuffer.limit() != 0)
							ifWriter.write(outputBuffer.array());
						
						// The temp file replaces the info file. The delete afterwards removes the
						// temp file if the rename did not happen.
						if(ifTempFile.exists() == true){
							ifTempFile.renameTo(ifFile);
							ifTempFile.delete();
						}
						ifUpdated = true;
					}
					else{
						return false;
					}
							
				} catch (FileNotFoundException e){
					e.printStackTrace();
					ifUpdated = forceCreateInfoFile(ifFile, pageCount -1);
				}
				catch (IOException e) {
					e.printStackTrace();
					ifUpdated = forceCreateInfoFile(ifFile, pageCount -1);
				} catch (Exception e){
					e.printStackTrace();
					ifUpdated = forceCreateInfoFile(ifFile, pageCount -1);
				}
				finally{
					try {
						if(ifReader != null)
							ifReader.close();
						if(ifWriter != null)
							ifWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.d("ConvertManager", "UpdatePageInfo_from_3()-, file length : " + ifFile.length());

			}
			else{
				ifUpdated = forceCreateInfoFile(ifFile, pageCount -1);
			}
		}
		else{
			Log.e("ConvertManager", "param error.");
			ifUpdated = false;
		}
		
		return ifUpdated;
	}
	
	/**
	 * Returns false only for the two fixed placeholder ids, and true for every other string,
	 * including an empty one.
	 */
	private boolean isLoggedIn(String id){
		return !id.equals("not_login_user_uuid") && !id.equals("not_login_user_id");
	}
	
	/**
	 * Writes a fresh info file: a 1024-byte header of -1, 0 and 1, then one 130-byte record of 0,
	 * pageCount and zero fields, 1154 bytes in all. Callers pass the last object index as
	 * pageCount.
	 */
	private boolean forceCreateInfoFile(File ifFile, int pageCount){
		boolean ifCreated = false;
		if(ifFile != null){
			Log.d("ConvertManager", "ForceCreateInfoFile(), file : " + ifFile.getName());

			if(ifFile.exists() == true)
				ifFile.delete();
			
			DataOutputStream ifWriter = null;
			try {
				ifWriter = new DataOutputStream(new FileOutputStream(ifFile));
				
				ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
				headerBuffer.putInt(-1);
				headerBuffer.putInt(0);
				headerBuffer.putInt(1);

				ifWriter.write(headerBuffer.array());
				
				int outSaveLen = 130; // preCountryCode + countryCode + 36+ 50+ 36;
				ByteBuffer outputBuffer = ByteBuffer.allocate(outSaveLen);

				outputBuffer.putInt(0);
				outputBuffer.putInt(pageCount);
				outputBuffer.put(new byte [36]);
				outputBuffer.put(new byte[50]);
				outputBuffer.put(new byte[36]);

				outputBuffer.flip();
				if(outputBuffer.limit() != 0)
					ifWriter.write(outputBuffer.array());
				
				ifCreated = true;
							
			} catch (Exception e){
				e.printStackTrace();
				ifCreated = false;
			}
			finally{
				try {
					if(ifWriter != null)
						ifWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			Log.e("ConvertManager", "param error.");
			ifCreated = false;
		}
		
		return ifCreated;
	}
	
	
	
	/**
	 * Always writes exactly fixedLen bytes, cutting longer strings and padding shorter ones with
	 * zeros. "abc" with 36 gives 3 bytes and 33 zeros. A cut can land inside a multi-byte
	 * character.
	 */
	private void writeFixedString(ByteBuffer buffer, String string, int fixedLen){
		
		byte [] stringByte = string.getBytes();
		
		int writeSize = stringByte.length > fixedLen? fixedLen: stringByte.length;
		
		ByteBuffer fixedBuffer = ByteBuffer.allocate(fixedLen);
		fixedBuffer.put(stringByte, 0, writeSize);
		buffer.put(fixedBuffer.array());
	}
	
	/**
	 * Only brush sizes 0, 1, 2 and 4 are scaled. Each joint's fourth float of every vertex (slots
	 * 3, 7, 11) is multiplied, by 2, 3 and 4 in the first part of each window and by 5 in the
	 * rest.
	 */
	private void scaleFloatData(float[] jointData, int brushSize, int stateNum){
		
	
		if(brushSize != 0 && brushSize != 1 && brushSize != 2 && brushSize != 4)
			return;
		
		int originalSize = 2;
		int stepSize = 5;
		// Trailing floats that do not fill a 12-float joint are ignored.
		int jointCount = jointData.length / 12;
		int skipWindow = 0;
	
		// stateNum 3 with at least 16 joints handles the first and last 8 joints on their own: the
		// first 4 of each window get ×2, ×3, ×4 and the next 4 get ×5. For 20 joints, joints 0-7
		// and 12-19 go through the windows and 8-11 through the pattern.
		if(stateNum==3 && jointCount >= 16){
			stepSize = 5;
			skipWindow = 8;
			jointCount = jointCount - skipWindow;
			// 앞뒤 8개 joint 는 별도로 처리
			for(int i=0; i<skipWindow; i++){
				if(i<4){
					jointData[i*12 + 3] *= 2;
					jointData[i*12 + 7] *= 3;
					jointData[i*12 + 11] *= 4;
					jointData[(jointCount + i)*12 + 3] *= 2;
					jointData[(jointCount + i)*12 + 7] *= 3;
					jointData[(jointCount + i)*12 + 11] *= 4;
				}else{
					jointData[i*12 + 3] *= 5;
					jointData[i*12 + 7] *= 5;
					jointData[i*12 + 11] *= 5;
					jointData[(jointCount + i)*12 + 3] *= 5;
					jointData[(jointCount + i)*12 + 7] *= 5;
					jointData[(jointCount + i)*12 + 11] *= 5;
				}
			}
		}else if(stateNum==4){
			// State 4 uses windows of 6 joints whose first 4 get the ×2, ×3, ×4 pattern. Other
			// states use windows of 5 with the first 2.
			originalSize = 4;
			stepSize = 6;
		}
		
		// With the default settings and 7 joints, joints 0, 1, 5 and 6 get ×2, ×3, ×4, and joints
		// 2, 3 and 4 get ×5.
		for(int i=0; i<jointCount - skipWindow; i++){
			int currentIndex = i + skipWindow;
			if(i%stepSize<originalSize){
				jointData[currentIndex*12 + 3] *= 2;
				jointData[currentIndex*12 + 7] *= 3;
				jointData[currentIndex*12 + 11] *= 4;
			}else{
				jointData[currentIndex*12 + 3] *= 5;
				jointData[currentIndex*12 + 7] *= 5;
				jointData[currentIndex*12 + 11] *= 5;
			}
		}
	}
	
	/**
	 * Lays the text out as it would be drawn and returns its width and height as fractions of the
	 * screen through computeScaledSize.
	 */
	private float [] measureTextData(Context context, String bodyText, String typefacePath, int fontScale, 
			boolean isBold, boolean isItalic, boolean isUnderLine, float screenWidth, float screenHeight){
		TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 

		if(isBold == true)
			textPaint.setFakeBoldText(true);
		
		if(isItalic == true)
			textPaint.setTextSkewX(-0.25f);

		if(isUnderLine == true)
			textPaint.setUnderlineText(true);
		
		// Without a stored font path, a fixed system font file is loaded.
		if(typefacePath == null)
			typefacePath = "/system/fonts/DroidSans.ttf";
		
		Typeface tf = Typeface.create(Typeface.createFromFile(typefacePath), Typeface.NORMAL);
		textPaint.setTypeface(tf);
		
		float scaledSize = computeTextSize(fontScale, screenWidth, screenHeight);
		textPaint.setTextSize(scaledSize);
		
		// The -1 limit keeps trailing empty lines, so text ending in a newline still counts its
		// last empty line.
		String[] str = bodyText.split("\n", -1);
		int max = 0;
		for(int i=0;i<str.length;i++){
			if(str[i].length() >= str[max].length())
				max = i;
		}
		
		// This measures the line with the most characters. On ties the later line wins. 3 dp of
		// padding is added on each side.
		int maxWidth = (int) (textPaint.measureText(str[max]) + FxUtils.dpToPx(context, 3.0f) * 2);
		// The layout wraps at the measured width with no extra line spacing. Its full height, over
		// all lines, gives the second value.
		StaticLayout textLayout = new StaticLayout(bodyText, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		int height = textLayout.getHeight();
		
		return computeScaledSize(maxWidth, height, screenWidth, screenHeight);
	}
	

	public float[] getImageSize(Context context, String filePath, float screenWidth, float screenHeight){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixels are loaded. If decoding fails, the platform
		// reports -1 for both sides, which gives negative sizes.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		
		float[] scaledSize = computeScaledSize(bitmapWidth, bitmapHeight, screenWidth, screenHeight);
		
		return scaledSize;
	}
	
	/**
	 * Each side becomes twice its share of the screen. 540 px on a 1080 px wide screen gives 1.0.
	 */
	private float [] computeScaledSize(float viewWidth, float viewHeight, float screenWidth, float screenHeight){
		float scaledWidth = viewWidth / screenWidth * 2;
		float scaledHeight = viewHeight / screenHeight * 2;
		return new float [] {scaledWidth, scaledHeight};
	}
	
	/**
	 * On a 1080 x 1920 screen the ratio 0.5625 is below the standard, so scale stays 1 and
	 * viewWidth is 1920. sizeRatio is then 96, and font scale 4 gives 96 / 1.33 * 20 / 100 ≈
	 * 14.44.
	 */
	private float computeTextSize(int fontScale, float screenWidth, float screenHeight){
		// 1050 / 1740
		float standardRate = 0.6034483f;
		float scale = 1.0f;
		
		float screenRate = screenWidth/screenHeight;
		
		// Screens wider than the standard ratio shrink scale below 1, which raises viewWidth and
		// so the text size.
		if(standardRate < screenRate){
			scale = (1050 * screenHeight) / (1740 * screenWidth);
		}
		
		float viewWidth = screenHeight / scale;
		
		float sizeRatio = viewWidth / 20;
		float sizeWeight = 1.33f;
		float sizeProportion = sizeRatio / sizeWeight * (fontScale * 5) / 100;
		
		return sizeProportion;
	}
	
    /**
     * Rejects a negative length or one larger than the bytes available, throwing IOException so
     * each caller's existing catch handles it.
     */
    private int checkedLength(int length, long available) throws IOException {
        if (length < 0 || length > available)
            throw new IOException("Invalid data length : " + length);
        return length;
    }

    /**
     * True when fewer bytes remain in the buffer than the amount asked for.
     */
    private boolean hasNoRoom(ByteBuffer bb, int amount) {
        if (hasNoRoomForBytes(bb, amount)) return true;
        return false;
    }

    // true 이면 남은 공간이 부족함
    private boolean hasNoRoomForBytes(ByteBuffer bb, long bytes) {
        if (bytes > bb.remaining()) return true;
        return false;
    }

    /**
     * When obf cannot take dataSize more bytes, its contents are written and a new direct buffer
     * is returned. The new buffer is 262144 bytes, or dataSize when that is larger, so a
     * 300000-byte record still fits. Callers must keep the returned buffer.
     */
    private ByteBuffer flushIfFull(FileChannel obc, ByteBuffer obf, long dataSize) throws IOException {
        ByteBuffer buff = obf;
        if (hasNoRoomForBytes(obf, dataSize)) {
        	 int size = 262144;
             if (size < dataSize) {
                 size = (int) dataSize;
             }
             obf.flip();
             obc.write(obf);
             buff = ByteBuffer.allocateDirect(size);
        }
        
        return buff;
    }
}
