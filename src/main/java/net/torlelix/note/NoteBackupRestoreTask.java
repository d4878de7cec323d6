package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Runs a backup or a restore off the UI thread, reporting (done, total) pairs and leaving
 * errorState/requiredSpace for handleResult.
 */
class NoteBackupRestoreTask extends AsyncTask<Void, Integer, Boolean>  {
	final MainActivity activity;
	
	////////////////////////
	private final int errorNone = 0;
	private final int errorNoSpace = 1;
	
	/**
	 * Set to errorNoSpace only when extraction lacks storage; handleResult then shows the size
	 * message instead of the generic error.
	 */
	private int errorState = errorNone;
	private long requiredSpace = 0;

	////////////////////////
	private final Context context;
	private final String sourcePath;
	private final String destPath;
	private final boolean isRestore;
	
	
	
	public NoteBackupRestoreTask(MainActivity newactivity, Context context, String sourcePath, String destPath, boolean isRestore) {
		super();
		activity   = newactivity;
		this.context    = context;
		this.sourcePath = sourcePath;
		this.destPath   = destPath;
		this.isRestore  = isRestore;
	}	
	
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean ret = false;
		Log.i("MainActivity", "[c] NoteBackupRestoreTask()+");
		File basePath = new File(sourcePath);
		// A missing source stops both modes before any file is touched.
		if(!basePath.exists()) return false;
		
		// ////////////////////////////////////////////////////////////
		// 복원인 경우
		String backupFile = null;
		if(isRestore) {
			File[] sdPath = basePath.listFiles();
			for(File file : sdPath) {
				// The first matching file wins; listFiles gives no order, so with several backups
				// any one of them may be restored.
				if(file.isFile() && file.getName().contains("Backup_")) {
					backupFile = file.getAbsolutePath();	
					break;
				}
			}

			// With no backup file found, ret stays false and destPath is left alone.
			if(backupFile != null) {
				File dstFile = null;
				File dstBkFile = null;
				
				dstFile = new File(destPath);
				String dstBk = destPath + ".dat";
				dstBkFile = new File(dstBk);
				
				// 기존에 백업해둔 파일이 있는 경우를 대비해서 파일명을 임시적으로 변경
				if(dstFile.exists()) {
					// The current data is moved to destPath + ".dat" so a failed restore can put
					// it back.
					dstFile.renameTo(dstBkFile);
				}
				
				// 복원
				boolean success = unzipAndRestore(backupFile, destPath);
				
				// 성공시 에 임시로 변경해놓은 파일을 삭제하고
				// 실패시 복원했던 파일 삭제와 임시로 변경해놓은 파일명을 원복 시켜놓자
				if(success) {
					// 백업본을 이용해 복원 성공시 기존에 존재하던 파일을 삭제 
					StorageManager.deleteDirectoryRecursive(dstBk);
				} else {
					// 복원을 실패한 경우 이렇게 받은 파일은 필요없으므로 삭제
					StorageManager.deleteDirectoryRecursive(destPath);
					if(dstBkFile.exists()) {
						dstBkFile.renameTo(dstFile);
					}					
				}
				ret = success;
			}
		} else {
			// 백업인 경우
			//sourcePath를 이용해 Data, Download 폴더를 찾아서 zip파일 생성
			boolean isNotfullPage = hasPenFile(sourcePath+"/Data");
			if(!isNotfullPage) {
				isNotfullPage = hasPenFile(sourcePath+"/Download");
			}
			
			// For example, destPath/Backup_123.dat; the "Backup_" prefix is what the restore
			// search matches.
			String tempPath = destPath + File.separator + "Backup_" + System.currentTimeMillis() + ".dat";
			ret = createZipBackup(sourcePath, tempPath, isNotfullPage);
		}

		return ret;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the layout shows the busy state first.
		super.onPreExecute();
		
		if(activity.backUpRestoreLayout != null) {
			activity.backUpRestoreLayout.setProgressVisible( true );
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}
	
	/**
	 * 프로그레스바의 진행율을 표시하는 함수 
	 */
	protected void reportProgress(Integer... values) {
		super.onProgressUpdate(values);
		// Every publishProgress call here sends (done, total); shorter arrays are logged and
		// dropped.
		if(values.length < 2) {
			Log.e("MainActivity", "[c] onProgressUpdate return!");
		} else {		
			Log.e("MainActivity", "[c] onProgressUpdate - " + values[0] + ", " + values[1]);
			
			if(activity.backUpRestoreLayout != null)
				activity.backUpRestoreLayout.updateProgress( values );			
		
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	/**
	 * 백업/복원 진행 결과에 따라 사용자에게 알림을 처리하는 함수
	 * @param result 백업/복원 성공 여부
	 */
	protected void handleResult(Boolean result) {
		// On failure the message depends on errorState, which is errorNoSpace only after a storage
		// shortfall.
		super.onPostExecute(result);
		Log.i("MainActivity", "[c] onPostExecute()+ " + result);

		if(!result) {
			// 복원 실패시 용량부족으로 실패한 경우 용량 부족 메시지를 보여줌.
			// 그외 원인으로 진행이 실패한 경우 공통 실패 메시지 띄움.
			if(errorState == errorNoSpace) {
				if(activity.backUpRestoreLayout != null) {
					activity.backUpRestoreLayout.setProgressVisible( false );
					activity.backUpRestoreLayout.setModeAndState( activity.backUpRestoreLayout.getMode() , 13 );
					activity.backUpRestoreLayout.setDetailText( String.format( activity.getResources().getString( R.string.note_back_up_restore_error ), NoteUtils.formatFileSize(requiredSpace) )  );
				}
				return;
			} else {
				activity.showUnknownErrorDialog(this.isRestore);
			}
		}
		
		if(activity.backUpRestoreLayout != null) {
			activity.backUpRestoreLayout.setProgressVisible( false );
			// The result alone decides the state code, so this runs after the unknown-error
			// dialog as well.
			activity.backUpRestoreLayout.setModeAndState( activity.backUpRestoreLayout.getMode(),  result == true ? 12 : 13);
		}
	}

	/**
	 * 주어진 디렉토리 내에 .pen 형식의 파일이 포함되어 있는지 확인하는 함수.
	 * @param filepath 데이터를 담은 디렉토리 경로
	 */
	private boolean hasPenFile(String filepath) {
		boolean ret = false;

		File[] filelist = new File(filepath).listFiles();
		if(filelist != null) {
			for(File file : filelist) {
				// Matches ".pen" anywhere in the name, not only as the extension; a missing
				// directory counts as having none.
				if(file.isFile() && file.getName().contains(".pen")) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 주어진 경로에 있는 데이터를 이용해 백업파일을 만드는 함수.
	 *  	 
	 * @param rootPath 데이터를 담고있는 디렉토리 경로
	 * @param outFileName 백업파일 생성 경로
	 */
	public boolean createZipBackup(String rootPath, String outFileName, boolean isNotfullPage) {
		Log.i("MainActivity", "[c] GenZipBackup()+ " + rootPath + ", " + outFileName + ", " + isNotfullPage);
		
		File file = new File(outFileName);
		File path = new File(file.getParent());
		if (!path.exists()) {
			path.mkdirs();
		}
		
		// ///////////////////////
		// zip 파일에 저장될 노트 페이지와 북 데이터의 개수 계산.
		// ///////////////////////
		int totalCnt = 0;
		// Data 폴더 개수 계산
		int dirCount = 0;
		// These counting loops must use the same file/directory rule as the adding loops below, or
		// progress will not end at totalCnt.
		String curPath = rootPath + "/Data";
		File curDirInfo = new File(curPath);
		File[] fileList = curDirInfo.listFiles();
		if(fileList != null) {
			for(int i = 0; i < fileList.length; i++) {
				File tempFile = fileList[i];

				if(isNotfullPage) {
					if(tempFile.isFile()) {
						dirCount++;
					}
				} else {
					if(tempFile.isDirectory()) {
						dirCount++;
					}
				}
			}
			totalCnt += dirCount;
		}

		// Download 폴더 개수 계산
		dirCount = 0;
		curPath = rootPath + "/Download";
		curDirInfo = new File(curPath);
		File[] downloadFileList = curDirInfo.listFiles();
		if(downloadFileList != null) {
			for(int i = 0; i < downloadFileList.length; i++) {
				File tempFile = downloadFileList[i];
				if(isNotfullPage) {
					if(tempFile.isFile()) {
						dirCount++;
					}
				} else {
					if(tempFile.isDirectory()) {
						dirCount++;
					}
				}
			}
			totalCnt += dirCount;
		}
		
		// Progress starts at 0 of the total before the zip is opened.
		publishProgress(0, totalCnt);
		
		net.lingala.zip4j.core.ZipFile zipFile = null;
		int filecount = 0;
		try {
			// Zip file path : output file name
			zipFile = new net.lingala.zip4j.core.ZipFile(file);
			net.lingala.zip4j.model.ZipParameters param = new net.lingala.zip4j.model.ZipParameters();
			// Compression method : deflate compression
			param.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
			
			// ///////////////////////
			// 복원시 zip파일 내에 타임스탬프 파일이 있는지 확인하기 위한 타임스탬프 파일 생성 및 패스워드 지정.
			// ///////////////////////
			final String TIME_PREFIX = "time_";
			final String TIME_POSTFIX = ".tmp";
			long curTime = System.currentTimeMillis();
			String curTimeStr = Long.toString(curTime);
			// On restore, the password is rebuilt as the timestamp taken from the time_*.tmp entry
			// name plus "!", so this string must stay in that form.
			param.setEncryptFiles(true);
			param.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			
			// 타임스탬프를 패스워드로 사용하여 암호화
			param.setPassword(curTimeStr + "!");
			// The empty timestamp file is written into rootPath; its name carries the millisecond
			// value used in the password.
			String timestampFilepath = rootPath + File.separator + TIME_PREFIX + curTimeStr + TIME_POSTFIX;
			File timestampFile = new File(timestampFilepath);
			timestampFile.createNewFile();
			// 타임스탬프 파일을 zip파일에 저장.
			zipFile.addFile(timestampFile, param);
			timestampFile.delete();
			
			// Entries after this point are placed under "Data" in the archive.
			param.setRootFolderInZip("/Data".substring(1));

			// ///////////////////
			// 백업하고자 하는 데이터를 zip 파일에 저장
			// ///////////////////
			// Data 폴더의 데이터 저장.			
			if(fileList != null) {
				for (File child : fileList) {						
					if (isNotfullPage) {
						if(child.isFile()) {
							Log.e("MainActivity", "[c] GenZipBackup - filename:" + child.getAbsolutePath());
							zipFile.addFile(child, param);
							filecount++;
							publishProgress(filecount, totalCnt);
						}
					} else {
						if(child.isDirectory()) {
							Log.e("MainActivity", "[c] GenZipBackup - dirname:" + child.getAbsolutePath());
							zipFile.addFolder(child, param);								
							filecount++;
							publishProgress(filecount, totalCnt);
						}
					}
					
					// Cancellation is checked after each entry, so at most one more entry is added
					// once cancel is requested.
					if( isCancelled() ) {
						Log.e("MainActivity", "[c] GenZipBackup() - cancelled!");
						if(file.exists())
							file.delete();
						return false;
					}							
				}
			}
			
			// ////////////////
			// Download 폴더의 데이터 저장.
			// ////////////////
			param.setRootFolderInZip("/Download".substring(1));
			if(downloadFileList != null) {
				for(File child : downloadFileList) {
					if (isNotfullPage) {
						if(child.isFile()) {
							Log.e("MainActivity", "[c] GenZipBackup - filename:" + child.getAbsolutePath());
							zipFile.addFile(child, param);
							filecount++;
							publishProgress(filecount, totalCnt);
						}
					} else {
						if(child.isDirectory()) {
							Log.e("MainActivity", "[c] GenZipBackup - dirname:" + child.getAbsolutePath());
							zipFile.addFolder(child, param);								
							filecount++;
							publishProgress(filecount, totalCnt);
						}
					}
					
					if( isCancelled() ) {
						Log.e("MainActivity", "[c] GenZipBackup() - cancelled!");
						if(file.exists())
							file.delete();
						return false;
					}						
				}
			}

			// Every other file in the output directory is deleted, leaving only this backup,
			// including any older Backup_ files.
			for(File child : path.listFiles()) {
				if( !child.equals(file) )
					child.delete();		    			
			}			
		} catch (net.lingala.zip4j.exception.ZipException e) {
			e.printStackTrace();
			if(file.exists())
				file.delete();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if(file.exists())
				file.delete();
			return false;
		}
		
		Log.i("MainActivity", "[c] GenZipBackup()-");
		return true;		
	}

	
	/**
	 * 백업된 데이터를 복원하는 함수
	 * 
	 * @param rootPath 백업된 파일 경로
	 * @param outFileName 복원된 파일을 놓을 경로
	 */
	public boolean unzipAndRestore(String rootPath, String outFileName)
	{
		Log.i("MainActivity", "[c] GenUnZipRestore()+ " + rootPath + ", " + outFileName);
		boolean ret = true;
		try {						
			long totalFileSize = 0;					
			
			File toPath = new File(outFileName);
			if(!toPath.exists()) {
				toPath.mkdirs();
			}
			
			// 처리 시작.
			boolean isFound = true;
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(rootPath);
			if (zipFile.isEncrypted() ) {
				isFound = false;
				List tempList = zipFile.getFileHeaders();
				net.lingala.zip4j.model.FileHeader zFile = null;
				String timeStr = null;
				final String TIME_PREFIX = "time_";
				final String TIME_POSTFIX = ".tmp";

				// ///////////////////////
				// 복원하고자 하는 zip파일에서 타임스탬프 파일을 찾는다.
				// ///////////////////////
				for (int i = 0; i < tempList.size(); i++) {
					zFile = (net.lingala.zip4j.model.FileHeader) tempList.get(i);
					String tempFileName = zFile.getFileName();
					// For example, "time_123.tmp" gives the password "123!", matching the backup
					// side.
					if (tempFileName.startsWith(TIME_PREFIX) && tempFileName.endsWith(TIME_POSTFIX)) {
						isFound = true;
						int startIdx = TIME_PREFIX.length();
						int endIdx = tempFileName.indexOf(TIME_POSTFIX);
						timeStr = tempFileName.substring(startIdx, endIdx) + "!";
						break;
					}
				}

				// /////////////////////
				// 복원할 zip 파일 내부에서 타임스탬프 파일을 찾지 못한 경우,
				// 복원할 zip 파일의 이름을 이용하여 다시 한번 복원 가능한지 체크.
				// /////////////////////
				if(isFound == false) {
					// Without a timestamp entry, the backup file's own name plus "!" is used as
					// the password.
					File zipFileTemp = new File(rootPath);
					String tempTitle = zipFileTemp.getName() + "!";
					zipFile.setPassword(tempTitle);
					isFound = true;
				} else {					
					zipFile.setPassword(timeStr);
				}
			}
			
			if(isFound) {
				// 압축된 zip 파일 내부 파일 중 .pen 확장자 파일이 존재하는 경우의 
				// 파일 사이즈분산하여 데이터 저장
				boolean isNotFullPage = false;
				int pageCnt = 0;
				List tempList = zipFile.getFileHeaders();	
				for (int i = 0; i < tempList.size(); i++) {
					net.lingala.zip4j.model.FileHeader tempFileHeader = (net.lingala.zip4j.model.FileHeader) tempList.get(i);
					// Sizes of all entries are summed, not only the .pen ones, for the free-space
					// check.
					totalFileSize += tempFileHeader.getUncompressedSize();						
					String temp = tempFileHeader.getFileName();
					if(temp != null && temp.contains(".pen") ) {
						pageCnt++;
					}
				}
				
				if(pageCnt > 0) {
					isNotFullPage = true;	
				}
				
				// With no .pen entries, data.book entries become the progress units instead.
				if(isNotFullPage == false) {
					pageCnt = 0;	
					totalFileSize = 0;
					for (int i = 0; i < tempList.size(); i++) {
						net.lingala.zip4j.model.FileHeader tempFileHeader = (net.lingala.zip4j.model.FileHeader) tempList.get(i);
						totalFileSize += tempFileHeader.getUncompressedSize();						
						String temp = tempFileHeader.getFileName();
						if(temp != null && temp.contains("data.book") ) {
							pageCnt++;
						}
					}
				}
				
				// /////////////
				// 현재 메모리에 복원하고자 하는 백업자료를 풀수있는 용량이 여유 있는지 체크.
				// /////////////
				long SDCard_aval_memory = StorageManager.getDataAvailableSpace();
				if(SDCard_aval_memory < totalFileSize) {
					errorState = errorNoSpace;
					// Shortfall reported to the user: for example, 500 MB needed with 200 MB free
					// gives 300 MB.
					requiredSpace = totalFileSize - SDCard_aval_memory;
					return false;
				}
				
				int max = pageCnt;
				publishProgress(0, max);

				int fileCount = 0;
				// /////////////
				// 타임 스탬프와 패스워드 판별이 완료되었으면 실제 파일 추출
				// zip 파일 내부에 있는 파일 데이터들 중 .pen 확장자를 가진 파일 명만 찾아서
				// 각각 펜데이터를 풀어서 저장하기 시작.			
				for (int i = 0; i < tempList.size(); i++) {					
					net.lingala.zip4j.model.FileHeader tempFileHeader = (net.lingala.zip4j.model.FileHeader) tempList.get(i);
					String tempFileName = tempFileHeader.getFileName();
					
					Log.e("MainActivity", "[c] GenUnZipRestore - " + tempFileName);
					// Canonical-path check keeps entries such as "../x" from writing outside
					// outFileName; those entries are skipped, not failing the restore.
					if(tempFileName != null && !isInsideDirectory(outFileName, tempFileName)) {
						Log.e("MainActivity", "[c] GenUnZipRestore - skip entry outside of " + outFileName);
						continue;
					}
					if(isNotFullPage) {
						if(tempFileName != null && tempFileName.contains(".pen") ) {
							zipFile.extractFile(tempFileName, outFileName);
							String fileName = outFileName + File.separator + tempFileName;
							File unzipFile = new File( fileName );
							Log.e("MainActivity", "[c] GenUnZipRestore - " + fileName);
							
							// Each .pen file is unpacked into a folder of the same name without
							// the extension; an old folder there is removed first.
							String filePath = fileName.substring(0, fileName.lastIndexOf("."));
							File docFolder = new File( filePath );
							if(docFolder.exists()) {
								StorageManager.deleteDirectoryRecursive(filePath);
							}									
							long result = StorageManager.genUnZipFile(fileName, filePath);
							// A positive result is treated as bytes still needed; any non-zero
							// result removes the extracted .pen and fails the restore.
							if(result != 0) {
								if(result > 0) {
									errorState = errorNoSpace;
									requiredSpace = result;
								}
								if(unzipFile.exists())
									unzipFile.delete();
								return false;
							} else {
								unzipFile.delete();		
								fileCount++;							
								publishProgress(fileCount, max);
							}								
						}
					} else {
						// Without .pen entries every entry is extracted, but only data.book
						// entries advance progress.
						zipFile.extractFile(tempFileName, outFileName);
						if(tempFileName != null && tempFileName.contains("data.book") ) {
							fileCount++;							
							publishProgress(fileCount, max);
						}
					}					
				}
			} else {
				errorState = errorNone;
				return false;
			}
		} catch (net.lingala.zip4j.exception.ZipException e) {
			e.printStackTrace();
			ret = false;
		}
				
		Log.i("MainActivity", "[c] GenUnZipRestore()-");
		return ret;
	}

	/**
	 * zip 엔트리 이름으로 만든 경로가 주어진 디렉토리 내부에 있는지 확인하는 함수.
	 */
	private boolean isInsideDirectory(String dirPath, String entryName) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath, entryName).getCanonicalPath();
			// The separator is appended so "/sd/note2" does not pass as inside "/sd/note".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
