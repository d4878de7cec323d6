/*
 * Static helpers for the upload package. One posts a form to the API server to get a verify code,
 * and one picks a local IPv4 address. The other two start the thumbnail-update thread and the
 * upload task. Both of those call requestVerifyCode, passing getLocalIpAddress's result, before
 * they send their own requests.
 */
package net.torlelix.note.upload;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.torlelix.note.NoteUtils;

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

public class NetworkUtils {
	/**
	 * Returns the verify_code string from the JSON reply. It returns null when the reply has no
	 * entity or lacks that key, and also on any encoding, transport or JSON error. Errors are
	 * logged and never thrown, so callers must treat null as failure.
	 */
	public static String requestVerifyCode( final String userUuid, final String ipAddr ) {
		String verifyCode = null;
		
		final String postUrl =  NoteUtils.apiServerUrl + "/verifyCode/update";
		BasicHttpParams params = new BasicHttpParams();
		// A new client is built on each call, with a 10 s connect timeout and a 30 s read timeout,
		// and is shut down in finally.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost httpRequest = new HttpPost(postUrl);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("uuid", userUuid));
		nameValuePairs.add(new BasicNameValuePair("ip_addr", ipAddr));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			HttpResponse response = client.execute(httpRequest);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
		        String jsonData = EntityUtils.toString(httpEntity);
		        if (jsonData != null) {
					JSONObject jsonObject = new JSONObject(jsonData);				
					// A reply without verify_code leaves the result null.
					if (jsonObject != null && jsonObject.has("verify_code")) {
						verifyCode = jsonObject.getString("verify_code");
					}	        	
		        } else {
		        	Log.e("NetworkManager", "jsonData is null");
		        }				
			} else {
				Log.e("NetworkManager", "HttpEntity is null");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("NetworkManager", "ERROR :: GetVerifyCode - UnsupportedEncodingException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("NetworkManager", "ERROR :: GetVerifyCode - ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("NetworkManager", "ERROR :: GetVerifyCode - IOException");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e("NetworkManager", "ERROR :: GetVerifyCode - JSONException");
			e.printStackTrace();
		} finally {
			// Releases the connection whether the request succeeded, returned nothing, or threw.
			client.getConnectionManager().shutdown();
		}
		
		return verifyCode;
	}
	
	public static String getLocalIpAddress() throws SocketException {
        String ipAddress = null;
        
        Enumeration<NetworkInterface> en = NetworkInterface
                .getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface netInterface = en.nextElement();
            Enumeration<InetAddress> ipAddr = netInterface.getInetAddresses();

            while (ipAddr.hasMoreElements()) {
                InetAddress inetAddress = ipAddr.nextElement();

                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    ipAddress = ((Inet4Address) inetAddress).getHostAddress().toString();
                    return ipAddress;
                }
            }
        }
        
        return ipAddress;
    }
	
	/**
	 * Starts a thread that sets the uploaded picture as the user's thumbnail.
	 */
	public static ThumbnailUpdateThread startThumbnailUpdate(final String userUuid, final String uploadFileName,
			final ThumbnailCallback callback) {
		// The thread is returned already started, so callback methods run on that background
		// thread and not on the caller's thread.
		ThumbnailUpdateThread thread = new ThumbnailUpdateThread(userUuid, uploadFileName, callback);
		thread.start();
		
		return thread;
	}
	
	/**
	 * AsyncTask.execute must be called from the main thread. The returned task can later be
	 * aborted with stop().
	 */
	public static UploadTask startUpload(final Context context, final String filePath, 
			int uploadType, UploadCallback listener) {
		UploadTask task = new UploadTask(context, filePath, uploadType, listener);
		task.execute();
		
		return task;
	}
}
