/*
 * Drives a note download and files its result into the download notes. downloadNote opens a shared
 * static progress dialog whose cancel, back-key and show listeners all act on this instance's
 * downloadTask, and the show listener is what starts the task. insertDownloadNote then either
 * merges the unzipped pages into the newest download folder or creates a new numbered "Download
 * Note" folder through makeNewDownloadNote. Failures go through showErrorAndReset, which posts a
 * toast to handler, deletes the temporary download directory and drops the task.
 * showFinishDownloadDialog replaces any open confirm dialog and notifies the web view.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.StorageManager;

import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.note.dialog.CustomProgressDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class NoteDownloader
{
	Context         context;
	private String  downloadPath;
	/**
	 * Chooses between the two success titles in showFinishDownloadDialog.
	 */
	boolean         isNewDownload;
	
	OnNoteActionListener listener;
	
	private final String logTag = "NoteDownloader";
	
	
	// Download
	int 			noteNum;
	/**
	 * Set by insertDownloadNote: the page count of the folder being extended, or 0 when a new note
	 * folder is made.
	 */
	int             pageCount;
	/**
	 * Name of the download folder the last insertDownloadNote filled, either the reused folder's
	 * name or the new "Download Note NN".
	 */
	String          noteName;
	/**
	 * A null value means no task exists; downloadNote creates one only then, and both cancel
	 * listeners and showErrorAndReset set it back to null.
	 */
	DownloadFileTask  downloadTask;

	
	/**
	 * Used to convert a folder older than version 4 before pages are added to it.
	 */
	ConvertManager penHelper; 
	
	/**
	 * Static, so every NoteDownloader and listener shares one dialog; null means none is open.
	 */
	static CustomProgressDialog progressDialog = null;
	static ConfirmDialog confirmDialog = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// construct & initialize...
	public NoteDownloader(Context context, String downloadPath, boolean isNewDownload, WebView webView)
	{
		Log.i(logTag, "NoteDownloader()");
		ServerConfig.logInfo(logTag, "NoteDownloader(), downloadPath = " + downloadPath + ", isNewDownload = " + isNewDownload);
		
		this.context        = context;
		this.downloadPath   = downloadPath;
		this.isNewDownload  = isNewDownload;
		this.webView        = webView;
	}
	
	
	/**
	 * Only tasks built after this call see the new path, because downloadNote passes downloadPath
	 * only when it creates a task and keeps any existing non-null one.
	 */
	public void setDownloadInfo(String downloadPath, boolean isNewDownload)
	{
		Log.i(logTag, "SetDownloadInfo()");
		ServerConfig.logInfo(logTag, "SetDownloadInfo(), downloadPath = " + downloadPath + ", isNewDownload = " + isNewDownload);
		
		this.downloadPath   = downloadPath;
		this.isNewDownload  = isNewDownload;
	}	
	
	public void setOnNoteDownloadListener(OnNoteActionListener listener)
	{
		Log.i(logTag, "SetOnNoteDownloadListener()");
		this.listener = listener;
	}
	
	
	
	/**
	 * Static so callers can check for an open progress or confirm dialog without holding an
	 * instance.
	 */
	public static boolean isDialogShowing()
	{
		return ((progressDialog != null && progressDialog.isShowing())
				|| (confirmDialog != null && confirmDialog.isShowing()));
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// download file...
	private WebView webView;
	/**
	 * noteNum is stored even when the call is then refused because a progress dialog is already
	 * showing.
	 */
	public void downloadNote(int noteNum)
	{
		Log.i(logTag, "DownloadNote()");
		
		this.noteNum = noteNum;
		
		// progress dialog.
		if(progressDialog != null && progressDialog.isShowing())
		{
			Log.e(logTag, "[c] DownloadNote() - sProgressDialog.isShowing() return!");
			Toast.makeText(context, context.getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			progressDialog = new CustomProgressDialog(context);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setBaseText(context.getString(R.string.connecting));
			progressDialog.setDotsAnimated(true);
			
			progressDialog.setButtonText(context.getString(R.string.cancel));
			// Cancel button, back key and show events all route to this instance; the show
			// listener starts the task.
			progressDialog.setButtonListener(new NoteDownloadCancelListener(this));
			
			progressDialog.setOnKeyListener(new NoteDownloadKeyListener(this));
			progressDialog.setOnShowListener(new NoteDownloadShowListener(this));
			progressDialog.show();
		}
		
		// An existing task is reused as is, with the path and dialog it was built with.
		if(downloadTask == null)
		{
			downloadTask = new DownloadFileTask(context, progressDialog, downloadPath, new NoteDownloadCallback(this));
		}
	}
	
	private final int MSG_TOAST = 100;
	/**
	 * Created with the instance, so messages run on the looper of the thread that constructs this
	 * NoteDownloader.
	 */
	Handler handler = new NoteDownloadHandler( this );
	
	/**
	 * The toast and dialog close happen later in NoteDownloadHandler; the temp-directory delete
	 * and task reset happen immediately on the calling thread.
	 */
	void showErrorAndReset(String msg)
	{
		Message message = Message.obtain();
		message.what = MSG_TOAST;
		message.obj  = msg;
		handler.sendMessage(message);

		// reset!!!
		StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(context));
		downloadTask = null;
	}
	
	
	@SuppressLint("DefaultLocale")
	final void insertDownloadNote(String downloadFileUnzipDirPath) throws IOException
	{
		Log.i(logTag, "InsertDownloadNote()");
		ServerConfig.logInfo(logTag, "InsertDownloadNote(), downloadFileUnzipDirPath: " + downloadFileUnzipDirPath);
		
		// prepare Download Note & PageCount
		File downloadFolder = new File( NoteUtils.getDownloadDir(context) );
		File[] fileList = downloadFolder.listFiles();
		
		if(fileList != null  &&  fileList.length > 0)
		{
			// 1. sort folder list
			Arrays.sort(fileList, new NoteFolderComparator(this));
			
			// 2. use last Folder
			File f = fileList[fileList.length - 1];
			// Local count of the last folder after sorting with NoteFolderComparator; it shadows
			// the field until assigned below.
			int  pageCount = StorageManager.getPageCountFromFolder(f.getPath());
			
			// Fewer than 10 pages: the download is added to this folder; 10 or more starts a new
			// note numbered one higher.
			if( pageCount < 10 )
			{
				this.noteName  = f.getName();
				this.pageCount = pageCount;

				// Version below 4 is converted first, exactly 4 is merged directly, and above 4 is
				// rejected; that early return skips the final delete, but showErrorAndReset
				// already removes the temp directory.
				int version = StorageManager.getVersionFromFolder(f.getPath());
				if(version < 4) {
					float canvasWidth = context.getResources().getDimension(R.dimen.canvas_width);
					float canvasHeight = context.getResources().getDimension(R.dimen.canvas_height);
					penHelper.clearUpdateFolder(context);
					penHelper.updateDataFromDirectory(context,
							null, f.getPath(), canvasWidth, canvasHeight, true);
				} else if(version > 4) {
					// 신버전으로 만들어진 글은 삽입하지 않고 에러메시지 표출 후 아래 코드 전부 스킵!
					showErrorAndReset( context.getString(R.string.unsupport_file) );
					return;
				}
				
				StorageManager.genZipAddPageInFolder( downloadFileUnzipDirPath, f.getPath(), 0 );
			}
			else
			{
				// 11. make new Download Note
				String name = f.getName();
				// Characters 14 and 15 of the folder name hold the number: "Download Note 07"
				// gives "07", num 7, newNum 8 and the new name "Download Note 08". A non-numeric
				// pair throws NumberFormatException.
				int num = Integer.parseInt(name.substring(14, 16));
				int newNum = num + 1;
				
				// make new Note Name
				if(newNum >= 10)
					this.noteName = "Download Note " + newNum;
				else
					this.noteName = "Download Note 0" + newNum;
				
				this.pageCount = 0;
				
				makeNewDownloadNote( downloadFileUnzipDirPath, newNum );
			}
		}
		else
		{
			// 12. make new Download Note
			this.noteName = "Download Note 01";
			// No download folders (or an unreadable directory) means this is note 01.
			this.pageCount = 0;
			
			makeNewDownloadNote( downloadFileUnzipDirPath, 1 );
		}
		
		// Reached on both the merge and the new-note paths, so the temp download directory is
		// cleared after each successful insert.
		StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(context));
	}
	
	
	
	@SuppressLint("DefaultLocale")
	private void makeNewDownloadNote(String downloadFileUnzipFolder, int noteNum) throws IOException
	{
		Log.i(logTag, "MakeNewDownloadNote()");
		ServerConfig.logInfo(logTag, "MakeNewDownloadNote(), downloadFileUnzipFolder = " + downloadFileUnzipFolder + ", noteNum = " + noteNum);
		
		// make new note name
		String newNoteName;
		
		// Numbers 1 to 9 are zero-padded so names keep the two-digit form that insertDownloadNote
		// parses back.
		if(noteNum >= 10)
			newNoteName = "Download Note " + noteNum;
		else
			newNoteName = "Download Note 0" + noteNum;
		
		// make book_data & fix timestamp
		File f = new File( downloadFileUnzipFolder );
		
		// Becomes true only when an old time_*.tmp file is deleted; only then is a fresh timestamp
		// file written.
		boolean createResult = false;
		File[] fileList = f.listFiles();
		for(File file : fileList)
		{
			String filename = file.getName();
			if(filename.startsWith("time_") && filename.endsWith(".tmp")) {
				// delete old timestamp
				createResult = file.delete();
			} else if(filename.equals("data.book") && file.length() == 0) {
				createBookDataFile(file, newNoteName);
				// Expected size is a 4-byte length, the name bytes and two 4-byte ints: "Download
				// Note 01" is 16 bytes, so 12 + 16 = 28. Write errors are only logged inside
				// createBookDataFile, and this check is what turns them into an IOException.
				if(file.length() != 12 + newNoteName.getBytes().length)
					throw new IOException( "create book data file fail." );
			}
		}
		
		// create new timestamp file
		if(createResult)
		{
			String fullpath = f.getAbsolutePath();
			String timeStr = Long.toString(System.currentTimeMillis());
			// Same time_<millis>.tmp naming that NoteBackupRestoreTask writes into and searches
			// for in its archives.
			fullpath = fullpath + File.separator + "time_" + timeStr + ".tmp";	
			File nf = new File(fullpath);
			nf.createNewFile();
			
			if( !StorageManager.fileExists(fullpath) )
			{
				throw new FileNotFoundException( "create timestamp file fail." );
			}
		}
		
		// rename folder
		File newf = new File(NoteUtils.getDownloadDir(context) + File.separator + newNoteName);
		if(!newf.exists()) {
			newf.mkdirs();
		}
		f.renameTo(newf);
	}
	
	/**
	 * Writes the name's byte length as an int, the name bytes, the int 1 and the color index, all
	 * big-endian via DataOutputStream.
	 */
	private void createBookDataFile(File file, String noteName)
	{
		Log.d(logTag, "CreateBookDataFile()");
		ServerConfig.logDebug(logTag, "CreateBookDataFile(), file : "+file.getAbsolutePath()+", noteName : "+noteName);
		
		// Math.random() is in [0, 1), so the index is 0 to 9.
		int nColor = (int)(Math.random()* 10);
		
		DataOutputStream out = null;
		
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			out.writeInt(noteName.getBytes().length);
			out.write(noteName.getBytes());
			out.writeInt(1);
			out.writeInt(nColor);
		} catch (FileNotFoundException e) {
			Log.e(logTag, "ERROR :: FileNotFoundException, filePath : "+file.getAbsolutePath());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(logTag, "ERROR :: IOException, filePath : "+file.getAbsolutePath());
			e.printStackTrace();
		} finally {
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
	}	
	
	
	
	/**
	 * Any confirm dialog still showing is dismissed and replaced, so at most one is open through
	 * this static field.
	 */
	final void showFinishDownloadDialog()
	{
		Log.i(logTag, "ShowConfirmDialogForFinishDownload()");
		
		if(confirmDialog != null  &&  confirmDialog.isShowing())
		{
			Log.e(logTag, "[c] ShowConfirmDialogForFinishDownload() - Dialog Showing error!");
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		confirmDialog = new ConfirmDialog( context, 2 );
		if(isNewDownload)
			confirmDialog.setDialogTitle(context.getString(R.string.download_success_dialog_title));
		else
			confirmDialog.setDialogTitle(context.getString(R.string.download_again_success_dialog_title));
		confirmDialog.setMessage(context.getString(R.string.download_success_dialog_message));
		confirmDialog.setPositiveText(context.getString(R.string.download_success_dialog_move));
		confirmDialog.setNegativeText(context.getString(R.string.dialog_later));
		confirmDialog.setButtonListener(new FinishDownloadDialogListener( this ));
		confirmDialog.setOnKeyListener(new DialogKeyBlocker( this ));
		confirmDialog.show();
		
		// Runs right after show(), without waiting for the user's choice in the dialog.
		NoteScriptInterface.RequestOnNoteDownloadFinish( webView );
	}

}
