/*
 * Sends a POST to the note server's info endpoint on a background thread and records the reply in
 * one static InfoResult that every instance shares. onPreExecute can show a LoadingDialog.
 * doInBackground hands off to checkInfo, which sends session id, app version and OS as form
 * fields, reads notice, voc, version and ad fields from the JSON reply, and compares the server
 * version with the installed versionCode. onPostExecute hands off to handleResult, which closes
 * the dialog and reports success to the listener. Callers read the outcome with getInfo and clear
 * it with reset.
 */
package net.torlelix.note;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.torlelix.fxpen.FxUtils;

public class InfoCheckTask extends AsyncTask<String, Void, Boolean>
{
	private String TAG = "InfoHttpConnection";
	private Context context;
	private LoadingDialog progressDialog;
	private boolean showProgress = false;

	private OnInfoResultListener listener;

	// static InfoResult instance
	private static InfoResult info = new InfoResult();

	// FX note web server api url
	private final String checkUrl = NoteUtils.apiServerUrl + "/info/check";

	// Key string or value string
	private final String KEY_SESSION_UUID = "session_uuid";
	private final String KEY_VERSION = "version";
	private final String KEY_OS = "os";

	private final String KEY_NOTICE_COUNT = "cnt_notice";
	private final String KEY_VOC_COUNT = "cnt_voc";
	private final String KEY_NEW_VERSION = "new_version";
	private final String KEY_VERSION_ALT = "version";
	private final String NULL_VALUE = "null";

	private final String OS_ANDROID = "android";

	private static boolean sChecking = false;

	/**
	 * Runs off the UI thread; its Boolean result is passed to onPostExecute.
	 */
	@Override
	protected Boolean doInBackground(String... params)
	{
		return checkInfo(params);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		handleResult(result);
	}

	public InfoCheckTask(Context context, boolean isNeedProgress, OnInfoResultListener listener)
	{
		this.context = context;
		this.showProgress = isNeedProgress;
		this.listener = listener;
	}

	/**
	 * The dialog is created only when the constructor asked for progress, so handleResult must
	 * check it for null.
	 */
	@Override
	protected void onPreExecute()
	{
		Log.i(TAG, "onPreExecute()");
		if (showProgress)
		{
			progressDialog = new LoadingDialog(context);

			if (progressDialog != null)
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			}
		}
		super.onPreExecute();
	}

	/**
	 * execute on background thread
	 * 
	 * @param params
	 *        - params[0]: uuid
	 *        params[1]: App version
	 * @return connection success or not
	 */
	protected Boolean checkInfo(String... params)
	{
		// Stays false unless a JSON object is parsed, so a null response or any caught exception
		// reports failure.
		boolean isSuccess = false;
		Log.i(TAG, "doInBackground() - start");
		HttpClient httpClient = null;

		try
		{
			String stringJSON = null;

			// HTTP post
			BasicHttpParams httpParams = new BasicHttpParams();

			// Both the connect and the read timeout are 1000 ms; a slow server ends in a caught
			// timeout and a false result.
			HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 1000);

			httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(checkUrl);

			// When params is given it needs at least two entries, uuid then version; with null
			// params the POST has no body.
			if (params != null)
			{
				List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();

				// uuid
				valuePairs.add(new BasicNameValuePair(KEY_SESSION_UUID, params[0]));

				// app version
				valuePairs.add(new BasicNameValuePair(KEY_VERSION, params[1]));

				valuePairs.add(new BasicNameValuePair(KEY_OS, OS_ANDROID));

				ServerConfig.logDebug(TAG, "version: " + params[1] + ", os: " + OS_ANDROID);

				httpPost.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
			}

			HttpResponse response = httpClient.execute(httpPost);
			if (response != null)
			{
				stringJSON = EntityUtils.toString(response.getEntity());
				ServerConfig.logDebug(TAG, "json = " + stringJSON);
			}

			// If the response was null this stays null, and the method returns false without
			// touching the shared info.
			if (stringJSON != null)
			{
				try
				{
					// parse json
					JSONObject jsonResult = new JSONObject(stringJSON);

					// check result
					if (jsonResult != null)
					{
						// Set before the fields are read, but a missing key throws JSONException,
						// which resets it to false. Fields read before that key keep their new
						// values in the shared info.
						isSuccess = true;

						// notice, voc, update
						info.hasNotice = (jsonResult.getInt(KEY_NOTICE_COUNT) > 0) ? true : false;
						info.hasVoc = (jsonResult.getInt(KEY_VOC_COUNT) > 0) ? true : false;

						// The server's latest version comes from the same "version" key used for
						// the request field.
						info.latestVersion = jsonResult.getInt(KEY_VERSION);

						int version = 0;
						try
						{
							PackageManager pm = this.context.getPackageManager();
							// The context must be an Activity here, since it is cast to get the
							// package name.
							PackageInfo packageInfo = pm.getPackageInfo(((Activity) this.context).getPackageName(), 0);
							version = packageInfo.versionCode;
						}
						catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}

						// For example, installed versionCode 12 and server version 14 give true.
						// If the package lookup failed, version stays 0, so any positive server
						// version counts as an update.
						info.hasUpdate = (version < info.latestVersion) ? true : false;

						FxUtils.logError("Version check : " + info.hasUpdate);
						// ad_url is required; if it is missing, getString throws and the whole
						// check reports failure.
						info.adUrl = jsonResult.getString("ad_url");
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "JSONException()");
					isSuccess = false;
				}
			}
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, "ConnectTimeoutException");
			isSuccess = false;
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, "SocketTimeoutException");
			isSuccess = false;
		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, "ClientProtocolException()");
			isSuccess = false;
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException()");
			isSuccess = false;
		}
		finally
		{
			// httpClient is null only if an exception came before it was built; otherwise its
			// connections are released whatever the outcome.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		Log.i(TAG, "doInBackground() - end");

		return isSuccess;
	}

	/**
	 * execute on UI thread
	 * 
	 * @param isSuccess
	 *        whether the info check succeeded
	 */
	protected void handleResult(Boolean isSuccess)
	{
		// Runs on the UI thread after doInBackground.
		super.onPostExecute(isSuccess);

		Log.i(TAG, "onPostExecute - isSuccess: " + isSuccess);

		if (showProgress && progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}

		// The listener gets the result even when the check failed; it decides what to do with
		// false.
		if (listener != null)
		{
			listener.onInfoResult(isSuccess);
		}
	}

	/**
	 * Clears the shared result to its defaults; every task and every getInfo caller sees the
	 * change, because info is static.
	 */
	public static void reset()
	{
		info.hasNotice = false;
		info.hasVoc = false;
		info.hasUpdate = false;
		info.latestVersion = 0;

		info.adUrl = null;
	}

	/**
	 * Returns the shared instance itself, so later checks and resets change what callers already
	 * hold.
	 */
	public static InfoResult getInfo()
	{
		return info;
	}
}
