/*
 * Static helpers shared across the app: server and preference-key constants, colour constants,
 * path builders for the private and external storage trees, preference-backed flags (cover colour
 * cycle, example note, first-run steps, drawing mode), and device checks for screen size, network,
 * installed packages and a pen feature. Stored state lives in the SharedPreferences files
 * NotePreference, LoginStatePreference and etc_setting_preference; every write here uses commit,
 * so it is stored before the method returns. Path helpers only build strings; createImageUri and
 * getPensoulImageFolder are the ones that create folders.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torlelix.fxpen.NoteDocument;
import com.torlelix.fxpen.NotePage;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class NoteUtils {

	// url
	public static String appServerUrl = "http://app.service.example"; 
	public static String apiServerUrl = "http://api.service.example"; 
	public static String uploadServerUrl = "http://upload.service.example"; 
	
	public static String nicknameKey = "user_nickname";
	public static String uuidKey = "user_uuid";	
	public static String emailKey = "user_email";
	public static String thumbnailUrlKey = "user_thumbnail_url";
	public static String statusKey = "user_status";
	
	/**
	 * Resolved once when the class loads, so later storage changes are not reflected.
	 */
	public static final String dataDirPath = Environment.getDataDirectory().getAbsolutePath();
	public static final String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	// overlay color
	public static final int overlayColor = Color.argb(77, 225, 225, 225);
	
	// accent color
	public static final int accentColor = Color.rgb(244, 86, 77);
	
	/**
	 * Ten entries; getPagerColor and cycleCoverColor both wrap indexes within this array.
	 */
	public static final int[] pagerColors = {
			R.color.color_pager_0,
			R.color.color_pager_1,
			R.color.color_pager_2,
			R.color.color_pager_3,
			R.color.color_pager_4,
			R.color.color_pager_5,
			R.color.color_pager_6,
			R.color.color_pager_7,
			R.color.color_pager_8,
			R.color.color_pager_9};
	
	/**
	 * Integer division truncates and the unit steps up at most once, with no space before it: 1536
	 * bytes gives 1KB, 500 bytes 0KB, 5242880 bytes 5MB, and 2147483648 bytes stays in MB as
	 * 2048MB.
	 */
	public static String formatFileSize(long fileSize) {
		String resultSize;

		long newFileSize;
		String sizeUnit = "KB";
		newFileSize = fileSize / 1024;
		if (newFileSize >= 1024) {
			newFileSize /= 1024;
			sizeUnit = "MB";
		}

		resultSize = Long.toString(newFileSize) + sizeUnit;

		return resultSize;
	}
	
	public static boolean isTabletSized(Context context) {
		// Divides the device_sw dimension by dpToPx(1.0f) and truncates to int; a result of 400 or
		// more counts as tablet, so 1200 / 3 = 400 is true while 1197 / 3 = 399 is false.
		float density = context.getResources().getDimension(R.dimen.device_sw) / com.torlelix.fxpen.FxUtils.dpToPx(context, 1.0f);
		if ((int)density >= 400)
			return true;
		return false;
	}
		
	public static int getPagerColor(int index) {
		// Non-negative indexes wrap over the ten colours, so 13 picks entry 3.
		return pagerColors[index % 10];
	}
	
	/**
	 * Type 0 targets a fixed temp_image.png in the public DCIM folder, type 1 a fixed
	 * book_thumbnail.png in the temp dir, type 2 a time-stamped image file in the temp dir. The
	 * folder is made if missing and an existing file at the path is deleted, so the returned file
	 * Uri names a path that does not yet exist.
	 */
	public static Uri createImageUri(Context context, int imageType){
		String filePath = null;

		// make folder
		switch (imageType) {
		case 0:
			String profileImagePath = externalDirPath + File.separator + Environment.DIRECTORY_DCIM;	
			if (!com.torlelix.fxpen.StorageManager.directoryExists(profileImagePath)) {
				File profileImageDir = new File(profileImagePath);
				profileImageDir.mkdirs();
			}
			filePath = profileImagePath + File.separator + "temp_image.png";
			break;		
		case 1:
			String thumbnailPath = getTempDir(context);
			if (!com.torlelix.fxpen.StorageManager.directoryExists(thumbnailPath)) {
				File thumbnailDir = new File(thumbnailPath);
				thumbnailDir.mkdirs();
			}
			filePath = thumbnailPath + File.separator + "book_thumbnail.png";
			break;
		case 2:
			String imagePath = getTempDir(context);
			if (!com.torlelix.fxpen.StorageManager.directoryExists(imagePath)) {
				File imageDir = new File(imagePath);
				imageDir.mkdirs();
			}
			Date currentDate = new Date();
			// Ten digits from month to second with no year, so names repeat within the same
			// second.
			SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
			String dateString = sdf.format(currentDate);
			filePath = imagePath + File.separator + "image_" + dateString + ".png";
			break;
		default:
			break;
		}
		
		File file = new File(filePath);

		if(file.exists()) {
			file.delete();
		}
		return Uri.fromFile(file);
	}
		
	// Pensoul > {book} > fxdata > Page_{x} > data.page
	public static String getPensoulDir(Context context) {
		// Root of the private book tree; for example getPageDataFile(c, "b1", 2) yields
		// <files>/Pensoul/b1/fxdata/Page_2/data.page.
		return context.getFilesDir() + "/Pensoul";
	}
	
	public static String getTempDir(Context context) {
		return getPensoulDir(context) + "/Temp";
	}
	
	public static String getBookDir(Context context, String bookId) {
		return getPensoulDir(context) + File.separator + bookId;
	}	
	
	public static String getBookDataFile(Context context, String bookId) {
		return getBookDir(context, bookId) + File.separator + "data.book";
	}	
	
	public static String getPageDir(Context context, String bookId, int pageNumber) {
		return getBookDir(context, bookId) + "/fxdata" + File.separator + "Page_" + pageNumber;
	}
	
	public static String getPageDataFile(Context context, String bookId, int pageNumber) {
		return getPageDir(context, bookId, pageNumber) + File.separator + "data.page";
	}
	
	public static String getThumbnailDir(Context context, String bookId) {
		return getBookDir(context, bookId) + "/thumbnail";
	}
	
	public static String getPublicPensoulDir() {
		// On external storage, unlike the other roots, which sit under the private files dir.
		return externalDirPath+"/Pensoul";
	}
	
	public static String getPenfileDir(Context context){
		return context.getFilesDir()+"/Penfile";
	}
	
	public static String getDataDir(Context context){
		return getPenfileDir(context)+"/Data";
	}
	
	// screen 1 keeps its notes in the download folder
	public static String getNoteRootDir(Context c, int _CurrentScreen){
		// Any screen value other than 1 uses the Data folder.
		return (_CurrentScreen==1)? getDownloadDir(c): getDataDir(c);
	}
	
	public static String getNoteFilePath(Context c, int _CurrentScreen, String _FileName){
		// Same choice as getNoteRootDir with the file name appended.
		return (_CurrentScreen==1)? getDownloadDir(c)+File.separator+_FileName: getDataDir(c)+File.separator+_FileName;
	}
	
	public static String getTempRootDir(Context _c){
		return _c.getFilesDir()+"/Temp";
	}
	
	public static String getUploadTempDir(Context _c){
		return getTempRootDir(_c)+"/Upload_temp";
	}
	
	public static String getDownloadTempDir(Context _c){
		return getTempRootDir(_c)+"/Download_temp";
	}
	
	// Penfile > download
	public static String getDownloadDir(Context _c){
		return getPenfileDir(_c)+"/Download";
	}
	
	public static String getPensoulImageFolder(Context context) {
		File folder = new File(getPublicPensoulDir()+"/" + "Pensoul_img");
		// Creates the folder and missing parents when absent, then returns its path.
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getPath();
	}	
	
	/**
	 * Advances a stored index round-robin through pagerColors and saves it: 0 becomes 1 and 9
	 * wraps to 0. The default 255 is out of range, so the very first call, or any stored value
	 * outside 0..9, yields 0.
	 */
	public static int cycleCoverColor(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("NotePreference", 0);		
		int lastColorIndex  = mSetting.getInt("cover_color_preference", 255);
		
		if(lastColorIndex < 0 || lastColorIndex >= pagerColors.length) { // out of range
			lastColorIndex = 0;
			
		} else {
			if(lastColorIndex == pagerColors.length-1) {
				lastColorIndex = 0;
			} else {
				lastColorIndex++;
			}
		}
		
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putInt("cover_color_preference", lastColorIndex);
		editor.commit();
		
		return lastColorIndex;
	}
	
	public static boolean consumeExampleNoteFlag(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("NotePreference", 0);		
		// Defaults to true, so only the first call on a fresh preference store returns true; it
		// then stores false and every later call returns false.
		boolean value = mSetting.getBoolean("example_note_preference", true);

		if(value == true) {	// value가 true 가져오면 false 내려줌
			SharedPreferences.Editor editor = mSetting.edit();
			editor.putBoolean("example_note_preference", !value);
			editor.commit();
		}

		return value;
	}
	
	/**
	 * Index 0 is backup restore, 1 data restore, 2 guide, 3 optimize; each stays true until
	 * setFirstRun stores false. An unknown index logs an error and returns true.
	 */
	public static boolean isFirstRun(Context context, int index) {
		SharedPreferences mSetting = context.getSharedPreferences("NotePreference", 0);
		boolean result = true;
		switch(index) {
		case 0:
			result = mSetting.getBoolean("first_backup_restore_preference", true);
			break;
		case 1:
			result = mSetting.getBoolean("first_data_restore_preference", true);
			break;
		case 2:
			result = mSetting.getBoolean("first_guide_experience_preference", true);
			break;
		case 3:
			result = mSetting.getBoolean("first_optimize_experience_preference", true);
			break;
		default:
			Log.e("TAG", "[c] IsFirstApp error!");
			break;
		}
		Log.i("TAG", "[c] IsFirstApp - " + index + ", " + result);
		return result;
	}	
	
	/**
	 * Same index-to-key mapping as isFirstRun; an unknown key logs an error and commits an empty
	 * edit, changing nothing.
	 */
	public static void setFirstRun(Context context, int settingKey, boolean value) {
		Log.i("TAG", "[c] SetFirstExperience - " + value);
		SharedPreferences mSetting = context.getSharedPreferences("NotePreference", 0);
		SharedPreferences.Editor editor = mSetting.edit();
		switch (settingKey) {
		case 0:
			editor.putBoolean("first_backup_restore_preference", value);
			break;
		case 1:
			editor.putBoolean("first_data_restore_preference", value);
			break;
		case 2:
			editor.putBoolean("first_guide_experience_preference", value);
			break;
		case 3:
			editor.putBoolean("first_optimize_experience_preference", value);
			break;
		default:
			Log.e("TAG", "[c] SetFirstApp error!");
			break;
		}

		editor.commit();
	}	
			
	public static int[] getTransformDrawables() {
		// Builds a new array on every call, so a caller may modify it freely.
		int[] transformDrawables= new int[4];
		
		transformDrawables[0] = R.drawable.transform_01;
		transformDrawables[1] = R.drawable.transform_02;
		transformDrawables[2] = R.drawable.transform_03;
		transformDrawables[3] = R.drawable.transform_04;
		
		return transformDrawables;
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as disconnected, while a connecting network already counts as
		// connected.
		if(activeNetwork != null) {
			if(activeNetwork.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}	
	
	public static boolean isLoggedIn(Context context) {
		SharedPreferences result = context.getSharedPreferences("LoginStatePreference", 0);
		String myNickname = result.getString(nicknameKey,"");
		// A missing nickname reads as empty, so both mean logged out.
		if(myNickname.equals(""))
			return false;
		return true;
	}	
	
	public static String getLoggedInUuid(Context c) {
		SharedPreferences result = c.getSharedPreferences("LoginStatePreference", 0);
		// Empty string when no uuid is stored.
		return result.getString(uuidKey ,"");
	}
	
	public static String getLocalIpAddress() throws SocketException {
	    // Returns the first non-loopback IPv4 address in interface and address enumeration order;
	    // IPv6 addresses are skipped and null comes back when nothing matches.
	    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	        NetworkInterface intf = en.nextElement();
	        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	            InetAddress inetAddress = enumIpAddr.nextElement();
	            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
	                return ((Inet4Address) inetAddress).getHostAddress();
	            }
	        }
	    }
	    return null;
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = true;
		try {
			// The lookup result is unused; only a NameNotFoundException turns the answer to false,
			// other exceptions propagate.
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			isInstalled = false;
		}
		
		return isInstalled;
	}
	
	public static boolean hasSPenSupport(Context context)	{
		boolean ret = false;
		try {
			PackageManager sysManager = context.getPackageManager();
			
			// Matches one feature name case-insensitively; any exception while querying is logged
			// and treated as no support.
			for(FeatureInfo feature : sysManager.getSystemAvailableFeatures())	{
				if(feature.name!=null &&
		            	    feature.name.equalsIgnoreCase("com.sec.feature.spen_usp"))
				{
					return true;
				}
			}
		}
		catch(Exception e)	{
			Log.e("TAG", "IsSPenSupported()");
			e.printStackTrace();
		}
		return ret;
	}	
	
	public static boolean isPenDrawingMode(Context context) {
		boolean isPenDrawableMode = false;
		
		SharedPreferences settings = context.getSharedPreferences("etc_setting_preference", 0);
		// The first call detects pen support and stores it, so later calls return the stored
		// choice even if it was changed elsewhere; the default argument still calls hasSPenSupport
		// each time.
		if(!settings.contains("selected_drawing_mode")) {
			isPenDrawableMode = hasSPenSupport(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("selected_drawing_mode", isPenDrawableMode);
			editor.commit();
		} else {
			isPenDrawableMode = settings.getBoolean("selected_drawing_mode", hasSPenSupport(context));
		}
		
		return isPenDrawableMode;
	}
		
	/**
	 * With no decoded header the note counts as local and may be uploaded; otherwise the width
	 * field picks the rule. For -1 the note needs at least one page, and every page whose text is
	 * neither the logged-in uuid nor not_login_user_uuid must have a non-empty fontColor; 0
	 * denies, 2 allows, and any other value denies.
	 */
	public static boolean canUploadNote(Context c, String _LocalPath){
		String userid = getLoggedInUuid(c);
		boolean bReturn = false;
		NoteDocument pageInfoData = com.torlelix.fxpen.StorageManager.decodePageInfoData(_LocalPath);
		if (pageInfoData == null) {
			// This document is local note. 
			Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - local note");
			bReturn = true;
		} else {
			if (pageInfoData.width == -1) {	// FXGlobal.PAGE_EDITION_RIGHT_PREVIOUS_DOWNLOAD_NOTE
				Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - FXGlobal.PAGE_EDITION_RIGHT_PREVIOUS_DOWNLOAD_NOTE");
				if (pageInfoData.pages != null) {
					int arraySize = pageInfoData.pages.size();
					if (arraySize > 0) {
						boolean bCheck = true;
						for(int i=0; i<arraySize; i++) {
							NotePage item = pageInfoData.pages.get(i);
							// Example: with uuid u1 and pages whose text is u1 then x with
							// fontColor "", the second page fails, the loop stops and the result
							// is false.
							if (!item.text.equals(userid)) {
								if (!item.text.equals("not_login_user_uuid")) {
									if (item.fontColor.equals("")) {
										bCheck = false;
										break;
									}
								}
							}
						}
						
						if (bCheck) {
							bReturn = true;
						} else {
							bReturn = false;
						}
					} else {
						Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - arraySize <= 0, arraySize = " + arraySize);
					}
				} else {
					Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - pageInfoData.mPSArray is null");
				}
			} else if (pageInfoData.width == 0) {	// FXGlobal.PAGE_EDITION_RIGHT_READONLY
				Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - FXGlobal.PAGE_EDITION_RIGHT_READONLY");
				bReturn = false;
			} else if (pageInfoData.width == 2) {	// FXGlobal.PAGE_EDITION_RIGHT_FULL
				Log.i("GlobalDefine", "CheckAvailableUploadInfoFile() - FXGlobal.PAGE_EDITION_RIGHT_FULL");
				bReturn = true;
			} else {
				Log.e("GlobalDefine", "CheckAvailableUploadInfoFile() - undefined type = " + pageInfoData.width);
				bReturn = false;
			}
		}
		
		return bReturn;
	}
}
