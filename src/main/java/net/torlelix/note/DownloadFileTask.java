/*
 * Downloads a note file from a URL into the app's download temp directory as an AsyncTask,
 * reporting each stage to a DownloadListener. The given progress dialog is shown before work
 * starts. The response is then streamed in 1 KB chunks on a background thread, and percentages are
 * handed to the UI thread through publishProgress. onDownloadStart, onFileSaved and onCancel are
 * called from the background thread; onDownloadProgress, onSuccess and onFailure run on the UI
 * thread.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torlelix.note.dialog.CustomProgressDialog;

/**
 * 서버에서 노트 파일을 내려받는다.<br>
 * 
 */
public class DownloadFileTask extends AsyncTask<Void, String, Boolean> {
	private final String tag = "DownloadFileAsyncTask";
	
	private DownloadListener listener;
	private Context context;
	private CustomProgressDialog progressDialog;
	
	private String url;
	private String fileName;
	
	/**
	 * Constructor.
	 * param context Context
	 * param progressDialog 프로그레스 다이얼로그 
	 * param path 가져올 주소
	 * param listener Download Listener
	 */
	public DownloadFileTask(Context context, CustomProgressDialog progressDialog, String path, DownloadListener listener) {
		Log.i(tag, "DownloadFileAsyncTask()");
		ServerConfig.logInfo(tag, "DownloadFileAsyncTask() - path = " + path);

		this.context = context;
		this.progressDialog = progressDialog;
		this.url = path;
		this.listener = listener;
		
		// Takes the last path segment and drops its final four characters, so a URL ending in
		// notes/abc.pen gives fileName abc, saved later as abc.pen.
		String[] StringArr = url.split(File.separator);
		fileName = StringArr[StringArr.length - 1].substring(0, StringArr[StringArr.length - 1].length() - 4);
	}
	
	@Override
	protected void onPreExecute() {
		Log.i(tag, "onPreExecute()");
		super.onPreExecute();
		// show the progress dialog
		if (progressDialog != null && progressDialog.isShowing() == false) {
			progressDialog.show();
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Log.i(tag, "doInBackground()");

		String savePath = NoteUtils.getDownloadTempDir(context);
		String filePath = savePath + File.separator + fileName +".pen";
		
		File directory = new File(savePath);
		File file = new File(filePath);

		byte[] buffer = new byte[1024];
		int count;

		FileOutputStream fos = null;
		boolean isSuccess = false;
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();

			int fileLength = -1;
			int writeLength = 0;
			// The temp directory is emptied and recreated before each download, so it holds only
			// the file being written now.
			StorageManager.deleteDirectoryRecursive(savePath);
			directory.mkdirs();
			
			listener.onDownloadStart();
			fos = new FileOutputStream(file);
			InputStream is = conn.getInputStream();
			fileLength = conn.getContentLength();
			
			while (((count = is.read(buffer)) > 0) && isCancelled() == false) {
				fos.write(buffer, 0, count);
				writeLength += count;
				// Percent of the reported content length: 512 of 2048 bytes gives 25. It travels
				// as a string and is parsed back in onProgressUpdate.
				int progress = (int) (writeLength * 100.0F / fileLength);
				publishProgress("" + progress);
			}
			
			Thread.sleep(100);

			if(isCancelled()) {
				listener.onCancel();
			}
			
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			// 실패 시 받은 파일 삭제
			if (file.exists()) {
				file.delete();
			}
			// 저장 경로 삭제
			if (directory.exists()) {
				directory.delete();
			}
			
			isSuccess = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					isSuccess = false;
				}
			}
		}
		
		if (isSuccess) {
			listener.onFileSaved(this.fileName);
		}

		return Boolean.valueOf(isSuccess);
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {
		listener.onDownloadProgress(Integer.parseInt(progress[0]));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.i(tag, "onPostExecute()");
		
		boolean isSuccess = result.booleanValue();
		if(isSuccess)
		{
			listener.onSuccess();
		}
		else
		{
			listener.onFailure();
		}
	}
	
	/**
	 * 비동기 백그라운드 쓰레드를 종료시킨다.
	 */
	public void cancelDownload() {
		Log.i(tag, "CancelAsyncTask()");
		// Passing true interrupts the background thread; the read loop also checks isCancelled
		// after every chunk.
		if(getStatus() != Status.FINISHED){
			cancel(true);
		}
	}
}
