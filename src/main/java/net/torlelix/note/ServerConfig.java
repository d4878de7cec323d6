/*
 * Switches the app between three server environments by rewriting NoteUtils' static server
 * addresses and user preference key names. The chosen mode is persisted as an int under
 * debug_preference in the private NotePreference SharedPreferences. It is read back with a default
 * of 2. createServerDialog builds the picker, and ServerListAdapter renders it. As written,
 * isDebugLogging returns false, so the three log helpers print nothing.
 */
package net.torlelix.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import java.util.ArrayList;

public class ServerConfig {
	
	/**
	 * Mode 0, 1 and 2 set the same fields, but each uses its own address set and its own key
	 * prefix: none, stg_ or dev_. Each environment therefore reads and writes separate preference
	 * keys.
	 */
	public static void applyServerConfig(int debugMode){
		switch (debugMode) {
		case 0:
			NoteUtils.appServerUrl = "http://app.service.example";
			NoteUtils.apiServerUrl = "http://api.service.example";
			NoteUtils.uploadServerUrl = "http://upload.service.example";
			
			NoteUtils.nicknameKey = "user_nickname";
			NoteUtils.uuidKey = "user_uuid";
			NoteUtils.emailKey = "user_email";
			NoteUtils.thumbnailUrlKey = "user_thumbnail_url";
			NoteUtils.statusKey = "user_status";
			
			break;
		case 1:
			NoteUtils.appServerUrl = "http://stg-app.service.example";
			NoteUtils.apiServerUrl = "http://stg-api.service.example";
			NoteUtils.uploadServerUrl = "http://stg-upload.service.example";
			
			NoteUtils.nicknameKey = "stg_user_nickname";
			NoteUtils.uuidKey = "stg_user_uuid";
			NoteUtils.emailKey = "stg_user_email";
			NoteUtils.thumbnailUrlKey = "stg_user_thumbnail_url";
			NoteUtils.statusKey = "stg_user_status";
			
			break;
		case 2:
			NoteUtils.appServerUrl = "http://dev-app.service.example";
			NoteUtils.apiServerUrl = "http://dev-api.service.example";
			NoteUtils.uploadServerUrl = "http://dev-upload.service.example";
			
			NoteUtils.nicknameKey = "dev_user_nickname";
			NoteUtils.uuidKey = "dev_user_uuid";
			NoteUtils.emailKey = "dev_user_email";
			NoteUtils.thumbnailUrlKey = "dev_user_thumbnail_url";
			NoteUtils.statusKey = "dev_user_status";
			
			break;
		// Any other value only logs, leaving every NoteUtils field as it was.
		default:
			Log.d("TAG", "input wrong debugmode, set development mode");
			break;
		}		
	}
	
	/**
	 * 디버깅모드를 설정한다.<br>
	 * 0 : 상용서버, 1 : 스테이지서버, 2: 개발서버.<br>
	 * param _debugMode 디버깅모드
	 */
	public static void setDebugMode(Context context, int _debugMode) {
		Log.i("FXDebug", "SetDebugMode()+ debugMode : " + _debugMode);
		applyServerConfig(_debugMode);
		// The new mode takes effect in memory before it is stored; commit writes synchronously and
		// blocks until the preference is saved.
		SharedPreferences preference = context.getSharedPreferences("NotePreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("debug_preference", _debugMode);
		editor.commit();
	}

	/**
	 * 디버깅모드를 가져온다.<br>
	 * return 0, 1, 2 중 하나 
	 */
	public static int getDebugMode(Context context) {
		SharedPreferences preference = context.getSharedPreferences("NotePreference", Context.MODE_PRIVATE);
		// With nothing stored yet, mode 2 is returned.
		return preference.getInt("debug_preference", 2);
	}
	
	public static AlertDialog createServerDialog(Context context, DialogInterface.OnClickListener Listener)
	{
		ArrayList<String> spinnerList = new ArrayList<String>();
		spinnerList.add("Product Server");
		spinnerList.add("Staging Server");
		spinnerList.add("Development Server");

        // The inflater comes from a light-themed wrapper so the rows use that theme regardless of
        // the caller's.
        Context mContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The same list is passed as titles and as the list getCount reads, so both report three
		// items.
		ServerListAdapter serverAdapter = new ServerListAdapter(context, android.R.layout.simple_list_item_1, spinnerList, spinnerList, mInflater, context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select Server [7088 + (8089 ~ 8111)]");
		// Item 0 is preselected whatever mode is stored; the adapter marks the stored mode in red
		// instead.
		builder.setSingleChoiceItems(serverAdapter, 0, Listener);

		return builder.create();
	}
	
	public static boolean isDebugLogging()
	{
		return false;
	}
	
	public static void logDebug(String tag, String message)
	{
		if(isDebugLogging())
		{
			Log.d(tag, message);
		}
	}
	
	public static void logInfo(String tag, String message)
	{
		if(isDebugLogging())
		{
			Log.i(tag, message);
		}
	}
	
	public static void logError(String tag, String message)
	{
		if(isDebugLogging())
		{
			Log.e(tag, message);
		}
	}
}
