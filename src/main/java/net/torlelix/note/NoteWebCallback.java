/*
 * Receives events from the page's JavaScript bridge and turns most of them into messages on the
 * fragment's messageHandler, so the UI work runs on that handler's thread. Every forwarding method
 * does nothing once the handler is null, which the fragment sets in onDestroy. Two paths do more:
 * a note download first checks the app and file versions and then hands off to a NoteDownloader,
 * and the user image callbacks either start the system image picker or, after a confirmed upload,
 * store and fetch the new thumbnail.
 */
package net.torlelix.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class NoteWebCallback implements NoteScriptListener {

	final NoteWebFragment fragment;

	NoteWebCallback(NoteWebFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onLoginFinished() {
		if(fragment.messageHandler != null) {
			// With no pending URL nothing is saved. commit() writes synchronously, so load_web_url
			// is stored before the close message is queued.
			if(fragment.requestUrl != null) {
				SharedPreferences.Editor editor = fragment.getActivity().getSharedPreferences("load_url_preference", Context.MODE_PRIVATE).edit();
				editor.putString("load_web_url", fragment.requestUrl);
				editor.commit();
			}
			
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgCloseFragment);
			message.sendToTarget();
		}
	}	


	@Override
	public void onLogoutFinished() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgCloseFragment);
			message.sendToTarget();
		}
	}


	@Override
	public void onAlert(String alert) {
		if(fragment.messageHandler != null) {
			// The alert text travels as msg.obj, and the handler ignores a null text.
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgToast, alert);
			message.sendToTarget();
		}
	}


	@Override
	public void onLoginRequested(String url) {
		if(fragment.messageHandler != null) {
			// The URL goes as msg.obj; the handler passes it to showLoginFragment only when the
			// host is a MainActivity.
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgRequestLogin, url);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteDownloadStart(String url, boolean isNewDownload, int fileVersion, int appVersion, int lockType) {
		
		// The page's appVersion is compared with this app's versionCode. If the package lookup
		// fails, isNeedUpdate stays false and only the file version test below can block the
		// download.
		boolean isNeedUpdate = false;
		try {
			int targetVersion = fragment.getActivity().getPackageManager().getPackageInfo(fragment.getActivity().getPackageName(), 0).versionCode;
			if(appVersion > targetVersion)
				isNeedUpdate = true;
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Example: versionCode 10 and appVersion 12 gives isNeedUpdate true, so the dialog is
		// shown and nothing is downloaded; fileVersion 5 blocks the download in the same way.
		// Outside MainActivity no dialog is shown, but the method still returns.
		if( isNeedUpdate || fileVersion > 4) {
			Activity activity = fragment.getActivity();
			if(activity instanceof MainActivity)
				((MainActivity)activity).showAppVersionCheckDialog();
			
			return;
		}
		
		
		// An existing downloader is reused and only its url and new-download flag change; the
		// WebView passed at construction stays.
		if(fragment.noteDownloader == null)
			fragment.noteDownloader = new NoteDownloader(fragment.getActivity(), url, isNewDownload, fragment.webView);
		else
			fragment.noteDownloader.setDownloadInfo(url, isNewDownload);
		
		// The listener is set again on every download, so completion always opens the note through
		// PageMoveCallback.
		fragment.noteDownloader.setOnNoteDownloadListener(new PageMoveCallback(this));
		fragment.noteDownloader.downloadNote(lockType);
	}


	@Override
	public void onUserImageUploadStart() {
		Log.d(NoteWebFragment.TAG, "OnUserImageUploadStart()");
		
		Intent crpoImagePickerIntent = new Intent(Intent.ACTION_PICK);
		crpoImagePickerIntent.setType("vnd.android.cursor.dir/image");
		// The pick result comes back to the fragment's onActivityResult under this request code,
		// which leads on to cropping and uploading.
		fragment.startActivityForResult(crpoImagePickerIntent, NoteWebFragment.cropImagePickerRequestCode);
	}


	@Override
	public void onShared(int shareType, String url, String noteName) {
		// A null URL is dropped. ShareParams carries the share type, URL and note name for the
		// handler's msgShare case.
		if(fragment.messageHandler != null && url != null) {
			ShareParams params = new ShareParams(fragment, shareType, url, noteName);
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgShare, params);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteLoadPage (String jsonData) {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgLoadedPageInfo, jsonData);
			message.sendToTarget();
		}
	}


	@Override
	public void onStartLoadingDialog() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgShowLoading);
			message.sendToTarget();
		}
	}
	
	
	@Override
	public void onStopLoadingDialog() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgHideLoading);
			message.sendToTarget();
		}
	}
	
	
	@Override
	public void onLoadMainPage() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgMainMenuUpdate);
			message.sendToTarget();
		}
	}


	@Override
	public void onUserImageUploaded(boolean isSuccess) {
		Log.d(NoteWebFragment.TAG, "OnSuccessUploadUserImage() - FRONT END Response: " + isSuccess);
		if(isSuccess) {
			// The new thumbnail URL is stored under LoginStatePreference, the same preference
			// onLeftButtonClick reads to retry a failed download. pendingUserImageUrl is then
			// cleared so a later confirmation cannot reuse it.
			SharedPreferences.Editor editor = fragment.getActivity().getSharedPreferences("LoginStatePreference", Activity.MODE_PRIVATE).edit();
			editor.putString(NoteUtils.thumbnailUrlKey, fragment.pendingUserImageUrl);
			editor.commit();
			
			fragment.userImageTask = new UserImageDownloadTask(fragment.pendingUserImageUrl);
			fragment.userImageTask.execute();
			fragment.pendingUserImageUrl = null;
		}
		else {
			Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.error_change_user_thumbnail), Toast.LENGTH_SHORT).show();
		}
	}

	
}
