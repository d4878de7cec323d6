package net.torlelix.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class NoteWebCallback implements NoteUploadListener {

	final NoteWebFragment fragment;

	NoteWebCallback(NoteWebFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onUploadStarted() {
		if(fragment.messageHandler != null) {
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
	public void onUploadCanceled() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgCloseFragment);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteOpened(String title) {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgToast, title);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteRenamed(String newTitle) {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgOpenMenu, newTitle);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteSaved(String uuid, boolean isPublic, int permission, int requiredVersion, int lastPageNum) {
		
		boolean isNeedUpdate = false;
		try {
			int targetVersion = fragment.getActivity().getPackageManager().getPackageInfo(fragment.getActivity().getPackageName(), 0).versionCode;
			if(requiredVersion > targetVersion)
				isNeedUpdate = true;
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if( isNeedUpdate || permission > 4) {
			Activity activity = fragment.getActivity();
			if(activity instanceof MainActivity)
				((MainActivity)activity).showAppVersionCheckDialog();
			
			return;
		}
		
		
		if(fragment.shareDialog == null)
			fragment.shareDialog = new NoteDownloader(fragment.getActivity(), uuid, isPublic, fragment.webView);
		else
			fragment.shareDialog.setDownloadInfo(uuid, isPublic);
		
		fragment.shareDialog.setOnNoteDownloadListener(new PageMoveCallback(this));
		fragment.shareDialog.downloadNote(lastPageNum);
	}


	@Override
	public void onNoteClosed() {
		Log.d(NoteWebFragment.TAG, "OnUserImageUploadStart()");
		
		Intent crpoImagePickerIntent = new Intent(Intent.ACTION_PICK);
		crpoImagePickerIntent.setType("vnd.android.cursor.dir/image");
		fragment.startActivityForResult(crpoImagePickerIntent, NoteWebFragment.cropImagePickerRequestCode);
	}


	@Override
	public void onUploadResult(int requestId, String resultMessage, String title) {
		if(fragment.messageHandler != null && resultMessage != null) {
			UploadParams params = new UploadParams(fragment, requestId, resultMessage, title);
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgShare, params);
			message.sendToTarget();
		}
	}


	@Override
	public void onNoteDeleted (String messageFlag) {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgLoadedPageInfo, messageFlag);
			message.sendToTarget();
		}
	}


	@Override
	public void onPageChanged() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgNavigateBack);
			message.sendToTarget();
		}
	}
	
	
	@Override
	public void onSyncStarted() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgNavigateRefresh);
			message.sendToTarget();
		}
	}
	
	
	@Override
	public void onSyncFinished() {
		if(fragment.messageHandler != null) {
			Message message = fragment.messageHandler.obtainMessage(NoteWebFragment.msgMainMenuUpdate);
			message.sendToTarget();
		}
	}


	@Override
	public void onLockChanged(boolean isLock) {
		Log.d(NoteWebFragment.TAG, "OnSuccessUploadUserImage() - FRONT END Response: " + isLock);
		if(isLock) {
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
