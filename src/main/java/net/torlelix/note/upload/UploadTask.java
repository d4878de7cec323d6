/*
 * An AsyncTask that uploads one local file as multipart form data to the upload server.
 * doInBackground reads the stored uuid, gets a verify code, builds the server-side name, posts the
 * parts through ProgressMultipartEntity and returns a result code. onProgressUpdate and
 * onPostExecute pass that code on to the optional UploadCallback on the main thread: -1 leads to
 * onFinished, and any other number leads to onFailure. A cancelled task ends in onCancelled
 * instead, and stop() both cancels the task and shuts down the client to abort a request already
 * in flight.
 */
package net.torlelix.note.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.ServerConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<HttpResponse, Integer, Integer> {	
	private Context context;
	private String filePath;
	private UploadCallback callback;
	/**
	 * Volatile because doInBackground assigns it on the worker thread while stop() reads it from
	 * another thread. It stays null until the request is built.
	 */
	private volatile HttpClient client;
	
	/**
	 * The full multipart length, set before execute so that the progress listener can divide by
	 * it.
	 */
	long totalBytes;
	/**
	 * Set in doInBackground and read in onPostExecute; remoteLocation stays null when the task
	 * fails before the reply is parsed.
	 */
	private String remoteLocation;
	private String uploadedName;
	private int uploadType;
	
	private final String userUuidKey = "user_uuid";
	private final String verifyCodeKey = "verify_code";
	private final String filenameKey = "filename";
	private final String fileKey = "file";
	private final String extraKey = "extra";
	private final String locationKey = "Location";
	
	public UploadTask(final Context context, final String filePath, 
			final int uploadType, final UploadCallback callback ) {
		this.context = context;
		this.filePath = filePath;
		this.callback = callback;
		this.uploadType = uploadType;
	}
	
	@Override
	protected Integer doInBackground(HttpResponse... params) {
		// If the callback declines, the task ends with result 0 before any network call. A
		// cancelled task returns null, and the framework then routes it to onCancelled rather than
		// onPostExecute.
		if (this.callback != null && !isCancelled() && !this.callback.shouldContinue()) {
			return 0;
		} else if (isCancelled()) {
			Log.d("NetworkManager", "AsyncTask cancel.");
			return null;
		}
		
		File sourceFile = new File(filePath);
		
		final String userUuid;
		String verifyCode;
		try {
			SharedPreferences sharedPreferences = 
					context.getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE);
			// A missing stored uuid becomes an empty string, which is still sent in the verify
			// code request.
			userUuid = sharedPreferences.getString(NoteUtils.uuidKey, "");
			verifyCode = NetworkUtils.requestVerifyCode(userUuid, NetworkUtils.getLocalIpAddress());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NetworkManager", "Verify code error");
			return 3;
		}
		
		String uploadFileName;

		// Type 1 keeps the file's own name without a folder. Any other type gets a generated name
		// under profile/: for example, uuid u1 at time 1700 with a.jpg gives user_u1_1700.jpg,
		// which is sent as profile/user_u1_1700.jpg.
		if (uploadType == 1) {
			uploadedName = new File(filePath).getName();
			uploadFileName = uploadedName;
		} else {
			String extension = sourceFile.getName().substring(sourceFile.getName().lastIndexOf("."));
			uploadedName = "user_" + userUuid + "_" + System.currentTimeMillis() + extension;
			uploadFileName = "profile/" + uploadedName;
		}
		
		// onStart is skipped once the task is cancelled, and the check that follows stops it
		// before a client is created.
		if (this.callback != null && !isCancelled()) this.callback.onStart();
		
		if (isCancelled()) {
			Log.d("NetworkManager", "AsyncTask cancel.");
			return null;
		}
		
		final String postUrl =  NoteUtils.uploadServerUrl + "/s3upload";
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		// Stored in the field so that stop() can shut the connection down from another thread.
		client = new DefaultHttpClient(httpParams);
		HttpPost httpRequest = new HttpPost(postUrl);

		try {
			if (isCancelled()) {
				Log.d("NetworkManager", "AsyncTask cancel.");
				return null;
			}
			ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(new ProgressListener() {
				@Override
				public void onProgress(long bytes) {
					// Converts the cumulative byte count into a percentage of the whole entity.
					// For example, 5120 of 20480 bytes gives 25; the float division avoids integer
					// truncation to 0.
					UploadTask.this.publishProgress((int) ((bytes / (float) totalBytes) * 100));
				}
			});

			multipartEntity.addPart(userUuidKey, new StringBody(userUuid));
			multipartEntity.addPart(verifyCodeKey, new StringBody(verifyCode));
			multipartEntity.addPart(filenameKey, new StringBody(uploadFileName));
			multipartEntity.addPart(fileKey, new FileBody(sourceFile));
			
			// Must be read before execute, because writing the body calls the listener above,
			// which divides by this value.
			totalBytes = multipartEntity.getContentLength();
			httpRequest.setEntity(multipartEntity);
			
			HttpResponse httpResponse = client.execute(httpRequest);
			
			final HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {				
		        String responseData = EntityUtils.toString(httpEntity);
		        if (responseData != null) {
					JSONObject jsonData = new JSONObject(responseData);	
					// A reply without extra.Location gives result 3, as does entity text that
					// comes back null.
					if (jsonData != null && jsonData.has(extraKey)) {
						JSONObject extraData = jsonData.getJSONObject(extraKey);
						if (extraData != null && extraData.has(locationKey)) {
							remoteLocation = extraData.getString(locationKey);

							// -1 is returned only when the callback exists, the task is not
							// cancelled and onUploaded returns true. A false answer or a missing
							// callback gives 2, even though the server returned a location.
							if (this.callback != null && !isCancelled() && callback.onUploaded(remoteLocation, uploadedName)) {
								return -1;
							} else {
								return 2;
							}
						} else {
							Log.e("NetworkManager", "extra is null");
							return 3;
						}					
					} else {
						Log.e("NetworkManager", "extra is null");
						return 3;
					}
		        } else {
		        	Log.e("NetworkManager", "jsonData is null");
		        	return 3;
		        }				
			} else {
				Log.e("NetworkManager", "UploadMultipartTask is null");
				return 2;
			}
		} catch (Exception e) {
			// Any exception, including a timeout or the failure caused by stop() shutting down the
			// client, maps to result 2.
			if (e instanceof SocketTimeoutException) {
				Log.e("NetworkManager", "Response timeout.");
			}
			
			e.printStackTrace();
			return 2;
		} finally {
			// Runs on every exit from the try, including the cancelled return at its top.
			client.getConnectionManager().shutdown();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		ServerConfig.logError("NetworkManager", "[c] onPostExecute : " + remoteLocation + ", " + uploadedName);

		if (result == -1) { // -1 means the upload succeeded
			if (callback != null) {
				callback.onFinished(remoteLocation, uploadedName);
			}
		} else {
			if (callback != null) {
				// Failure codes: 0 when shouldContinue declined; 2 for transport errors, a missing
				// entity or a declined onUploaded; 3 for setup errors or a malformed reply.
				callback.onFailure(result);
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (callback != null && !isCancelled()) {
			// The cancellation check keeps progress from reaching the callback after stop().
			callback.onProgress(progress[0]);
		}
	}
	
	public void stop() {
		Log.e("NetworkManager", "UploadMultipartTask :: stopTask()+");
		// cancel(true) interrupts the worker thread, but a blocking HTTP write may ignore
		// interruption, so the client is also shut down to break the connection. client is still
		// null if the request has not been built yet.
		if (getStatus() != Status.FINISHED) this.cancel(true);
		if (client != null) {
			Log.d("NetworkManager", "Connection shutdown.");
			client.getConnectionManager().shutdown();	
		} 
	}
	
	@Override
	protected void onCancelled() {
		// Called on the main thread in place of onPostExecute once the task is cancelled, so the
		// callback then gets onCancelled but neither onFinished nor onFailure.
		super.onCancelled();
		Log.e("NetworkManager", "UploadMultipartTask :: onCancelled()+");
		if (callback != null) {
			callback.onCancelled();
		}
	}
}
