/*
 * Uploads a note. uploadNote picks a unique temp .pen path, stops any earlier upload, asks
 * UploadHandler to show a progress dialog, then starts the transfer through NetworkUtils with a
 * NoteUploadCallback holding the path and options. The msg constants match the cases UploadHandler
 * switches on, and that handler reads progressDialog, context and listener from this object.
 * uploadNoteInfo registers the note's metadata with the API server in a blocking POST.
 * cancelUpload stops the running task; the dialog's cancel button and back key both call it.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import net.torlelix.note.dialog.CustomProgressDialog;
import net.torlelix.note.upload.NetworkUtils;
import net.torlelix.note.upload.UploadTask;

public class NoteUploader {

	private final String notePrefix = "note_";
	private final String noteUuidKey = "note_uuid";
	private final String parentUuidKey = "parent_uuid";
	private final String userUuidKey = "user_uuid";
	private final String verifyCodeKey = "verify_code";
	private final String fileSizeKey = "filesize";
	private final String versionKey = "version";
	private final String descriptionKey = "description";
	private final String lockKey = "lock";
	private final String privateKey = "private";
	private final String ipAddrKey = "ip_addr";
	private final String codeKey = "code";
	
	/**
	 * These what codes are the ones UploadHandler's switch matches, 1 to 5.
	 */
	private final int msgPrepareDialog = 1;
	private final int msgStartDialog = 2;
	private final int msgUpdateProgress = 3;
	private final int msgFinishDialog = 4;
	private final int msgFinishUpload = 5;
	
	String noteName;
	int notePageIndex;
	String description;
	
	Context context;
	
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the Looper of the
	 * thread that constructs this uploader.
	 */
	Handler handler = new UploadHandler(this);
	
	CustomProgressDialog progressDialog;
	
	/**
	 * Reset to an empty string on each uploadNote call.
	 */
	String parentUuid;
	
	UploadListener listener;
	UploadTask uploadTask;
	
	public NoteUploader(Context context, String noteName, int notePageIndex, String description) {
		Log.i("NoteUploader", "UploadNote(Context context, String noteName, int notePageIndex, String description)");
		this.context = context;
		this.noteName = noteName;
		this.notePageIndex = notePageIndex;
		this.description = description;
	}
	
	public void setOnUploadListener(UploadListener listener) {
		Log.i("NoteUploader", "SetOnUploadListener()");
		this.listener = listener;
	}
	
	public void uploadNote(boolean isVector, boolean isPrivate, boolean isDownloadNote) {
		Log.i("NoteUploader", "UploadNote()");
		
		// A fresh UUID per call keeps the temp path unique, giving "<temp dir>/note_<uuid>.pen".
		// The same guidStr is handed to NoteUploadCallback.
		String guidStr = UUID.randomUUID().toString();
		String compressPath = NoteUtils.getUploadTempDir(context) + File.separator + notePrefix + guidStr + ".pen";
		
		parentUuid = "";
		
		// A previous task that is still running is stopped before the new one replaces it, so only
		// one upload is tracked at a time.
		if (uploadTask != null) {
			if (uploadTask.getStatus() != AsyncTask.Status.FINISHED)
				uploadTask.stop();
			uploadTask = null;
		}
		
		// The prepare message shows the connecting dialog before the transfer starts.
		if (handler != null)
			handler.sendEmptyMessage(msgPrepareDialog);
		
		// The returned task is kept so that a later uploadNote or cancelUpload can stop it.
		uploadTask = NetworkUtils.startUpload(context, compressPath, 1,
				new NoteUploadCallback(this, compressPath, isDownloadNote, guidStr, isVector, isPrivate));				
	}
	
	/**
	 * Stops and forgets the task but leaves the dialog open; the two dialog listeners switch it to
	 * its circle display after calling this.
	 */
	final void cancelUpload() {
		Log.d("NoteUploader", "CancelUploadNote()+");
		
		if (uploadTask != null) {
			uploadTask.stop();
			uploadTask = null;
		}
	}
	
	/**
	 * Does network I/O synchronously. Returns true only when a verify code is obtained and the
	 * server answers with a non-empty JSON body that has no "code" key; a null code, a missing or
	 * empty body, a "code" key, or any caught exception gives false. The share argument is sent
	 * under the "private" key.
	 */
	final boolean uploadNoteInfo(String noteUuid, String parentUuid, String userUuid, String fileSize, String version, String description, String lock, String share, String ipAddr) {
		Log.i("NoteUploader", "UploadNoteInfo()+");
		
		String url = NoteUtils.apiServerUrl + "/note/set";
		HttpClient defaultHttp = null;
		
		try {
			String verifyCode = NetworkUtils.requestVerifyCode(userUuid, NetworkUtils.getLocalIpAddress());
			if (verifyCode != null) {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Ten seconds to connect and ten seconds of socket read timeout, with Nagle's
				// algorithm turned off.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
				HttpConnectionParams.setTcpNoDelay(httpParams, true);
				
				defaultHttp = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(url);
				List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
				param.add(new BasicNameValuePair(noteUuidKey, noteUuid));
				param.add(new BasicNameValuePair(parentUuidKey, parentUuid));
				param.add(new BasicNameValuePair(userUuidKey, userUuid));
				param.add(new BasicNameValuePair(verifyCodeKey, verifyCode));
				param.add(new BasicNameValuePair(fileSizeKey, fileSize));
				param.add(new BasicNameValuePair(versionKey, version));
				param.add(new BasicNameValuePair(descriptionKey, description));
				param.add(new BasicNameValuePair(lockKey, lock));
				param.add(new BasicNameValuePair(privateKey, share));
				param.add(new BasicNameValuePair(ipAddrKey, ipAddr));
				
				// The form fields are URL-encoded as UTF-8 into the POST body.
				httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
				
				HttpResponse response = defaultHttp.execute(httpPost);
				
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String resString = EntityUtils.toString(resEntity);
					
					Log.i("NoteUploader", "response : " + resString);
					
					if (resString != null && resString.length() > 0) {
						JSONObject resObj = new JSONObject(resString);
						
						// An error answer is recognised only by the presence of a code field; its
						// value is not read.
						if (resObj != null && !resObj.has(codeKey)) {
							return true;
						}
					} else {
						Log.e("NoteUploader", "ERROR :: Response is null");
					}
				} else {
					Log.e("NoteUploader", "ERROR :: HttpEntity is null");
				}
			} else {
				Log.e("NoteUploader", "ERROR :: verifyCode is null");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("NoteUploader", "ERROR :: UploadNoteInfo - UnsupportedEncodingException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("NoteUploader", "ERROR :: UploadNoteInfo - ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("NoteUploader", "ERROR :: UploadNoteInfo - IOException");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e("NoteUploader", "ERROR :: UploadNoteInfo - JSONException");
			e.printStackTrace();
		} finally {
			// Because this is in finally, the connection manager is shut down on every path,
			// including the true return and caught exceptions.
			if (defaultHttp != null)
				defaultHttp.getConnectionManager().shutdown();
		}
		
		return false;
	}
}
