/*
 * A background thread that asks the API server to make an uploaded profile file the user's
 * thumbnail. run() validates its inputs and fetches a verify code through NetworkUtils. It then
 * posts a form with the uuid, the code, the file name under the profile/ prefix and a fixed 200 by
 * 200 size, and reads thumbnail.url from the JSON reply. Outcomes are reported on this thread
 * through the optional callback: onStart before the request, then onSuccess with the URL or
 * onError with a number.
 */
package net.torlelix.note.upload;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.ServerConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

public class ThumbnailUpdateThread extends Thread {
	private final String userUuid;
	private final String uploadFileName;
	/**
	 * May be null; every use of it is guarded by a null check.
	 */
	private ThumbnailCallback callback;
	
	/**
	 * Form field names sent to /user/changeThumbnail, followed by the keys read from its JSON
	 * reply.
	 */
	private final String modeKey = "mode";
	private final String uuidKey = "uuid";
	private final String verifyCodeKey = "verify_code";
	private final String thumbnailFilenameKey = "thumbnail_filename";
	private final String thumbnailWidthKey = "thumbnail_width";
	private final String thumbnailHeightKey = "thumbnail_height";	

	private final String thumbnailKey = "thumbnail";
	private final String urlKey = "url";
	
	private final String updateValue = "update";
	private final int thumbnailWidth = 200;
	private final int thumbnailHeight = 200;
	
	public ThumbnailUpdateThread( final String userUuid, final String uploadFileName,
			final ThumbnailCallback callback ) {
		this.userUuid = userUuid;
		this.uploadFileName = uploadFileName;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Null inputs fail with error 0 before onStart, so a request that is never attempted
		// produces no onStart.
		if (userUuid == null || uploadFileName == null) {
			if (this.callback != null) this.callback.onError(0);
			Log.e("NetworkManager", "userUUID or uploadFileName is null.");
			return;
		}
		
		if (this.callback != null) this.callback.onStart();
		
		final String postUrl =  NoteUtils.apiServerUrl + "/user/changeThumbnail";
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost httpRequest = new HttpPost(postUrl);
		
		try {
			// getLocalIpAddress can throw SocketException, which is an IOException and so becomes
			// error 3. A null code is also error 3 and returns before the POST, while finally
			// still shuts the client down.
			String verifyCode = NetworkUtils.requestVerifyCode(userUuid, NetworkUtils.getLocalIpAddress());
			if (verifyCode == null) {
				if (this.callback != null) this.callback.onError(3);
				Log.e("NetworkManager", "Verify code error");
				return;
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(verifyCodeKey, verifyCode));
			nameValuePairs.add(new BasicNameValuePair(uuidKey, userUuid));
			nameValuePairs.add(new BasicNameValuePair(modeKey, updateValue));
			nameValuePairs.add(new BasicNameValuePair(thumbnailFilenameKey, 
					"profile/" + this.uploadFileName));
			nameValuePairs.add(new BasicNameValuePair(thumbnailWidthKey, String.valueOf(thumbnailWidth)));
			nameValuePairs.add(new BasicNameValuePair(thumbnailHeightKey, String.valueOf(thumbnailHeight)));
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse httpResponse = client.execute(httpRequest);
			
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
	            String jsonData = EntityUtils.toString(httpEntity);
		        if (jsonData != null) {
					JSONObject jsonObject = new JSONObject(jsonData);
					if (jsonObject != null) {
						// Any reply that carries a code key is treated as a server error, whatever
						// the key's value.
						if (jsonObject.has("code")) {
							if (this.callback != null) this.callback.onError(3);
							Log.e("NetworkManager", "Response error code : " + jsonObject.getString("code"));
						} else {
							Log.i("NetworkManager", "UpdateUserThumbnailHttpConnection Success!");
							
							// The thumbnail value is read as text and parsed a second time to
							// reach url. A missing thumbnail or url key throws JSONException,
							// which is reported as error 3.
							String thumbnailJsonData = jsonObject.getString(thumbnailKey);
							JSONObject thumbnailJsonObject = new JSONObject(thumbnailJsonData);
							if (thumbnailJsonObject != null) {
								String thumbnailUrl = thumbnailJsonObject.getString(urlKey);
								ServerConfig.logError("NetworkManager", "thumbnail url : " + thumbnailUrl);
								
								if (this.callback != null) callback.onSuccess(thumbnailUrl);							
							}
						}
					}
		        } else {
		        	// Entity text that comes back null is reported the same way as a missing
		        	// entity, as error 2.
		        	if (this.callback != null) {
		        		callback.onError(2);
		        	}
					Log.e("NetworkManager", "Response is null");
		        }
			} else {
				if (this.callback != null) this.callback.onError(2);
				Log.e("NetworkManager", "HttpEntity is null");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("NetworkManager", "ERROR :: UnsupportedEncodingException");
			e.printStackTrace();
			if (this.callback != null) callback.onError(3);
		} catch (ClientProtocolException e) {
			Log.e("NetworkManager", "ERROR :: ClientProtocolException");
			e.printStackTrace();
			if (this.callback != null) callback.onError(3);
		} catch (IOException e) {
			Log.e("NetworkManager", "ERROR :: IOException");
			e.printStackTrace();
			if (this.callback != null) callback.onError(3);
		} catch (JSONException e) {
			Log.e("NetworkManager", "ERROR :: JSONException");
			e.printStackTrace();
			if (this.callback != null) callback.onError(3);
		} finally {
			// Runs on every exit from the try, including the early return after a missing verify
			// code.
			client.getConnectionManager().shutdown();
		}
	}
}
