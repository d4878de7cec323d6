/*
 * Runs the UI work that NoteWebCallback and other senders post as messages, on the looper of the
 * thread that created it, choosing the case by the msg constants in NoteWebFragment. Each case
 * casts msg.obj, so a sender must pass the type that case expects: a String, or ShareParams for
 * msgShare. Closing goes in two steps: msgCloseFragment waits for the soft keyboard to hide and
 * only then posts msgFinish, which closes or swaps the fragment depending on the host activity.
 */
package net.torlelix.note;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class WebFragmentHandler extends Handler {

	final NoteWebFragment fragment;
	
	WebFragmentHandler(NoteWebFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		
		case NoteWebFragment.msgFinish:
			Activity mainActivity = fragment.getActivity();
			if(mainActivity instanceof MainActivity) {
				MainActivity activity = (MainActivity)mainActivity;
				activity.closeFragmentWithRefresh();
			}
			else if(mainActivity instanceof UploadActivity) {
				((UploadActivity)mainActivity).changeToUploadFragment();
			}
			break;
		case NoteWebFragment.msgToast:
			String message = (String) msg.obj;
			if(message != null)
				Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
			break;
		case NoteWebFragment.msgRequestLogin:
			String title = (String) msg.obj;
			if(title != null) {
				if(fragment.getActivity() instanceof MainActivity)
					( (MainActivity)fragment.getActivity() ).showLoginFragment(title);
			}
			break;
		case NoteWebFragment.msgShare:
			ShareParams params = (ShareParams) msg.obj;
			
			Intent shareIntent=null;
			// The Facebook share type opens FacebookShareActivity with the URL as its data. Any
			// other type builds a mailto: ACTION_SENDTO intent, which only email apps handle, with
			// a subject and body formatted from string resources using the note name and URL.
			if ( params.shareType == NoteScriptInterface.SHARE_TYPE_FACEBOOK ) {
				shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.url), fragment.getActivity(), FacebookShareActivity.class);
			}
			else {
				String ShareTitle = String.format(fragment.getResources().getString(R.string.share_title), params.title);
				String ShareDescription = String.format(fragment.getResources().getString(R.string.share_description), params.title, params.url);
				
				shareIntent = new Intent(Intent.ACTION_SENDTO);
			    shareIntent.setData(Uri.parse(NoteWebFragment.mailtoScheme));
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ShareTitle);
			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, ShareDescription);
			}
			
			fragment.startActivity(shareIntent);
			
			break;
			
		case NoteWebFragment.msgUpdateUserImage:
			
			String imageUrl = (String) msg.obj;
			if(imageUrl != null)
				fragment.updateUserImageInDb(imageUrl);
			break;
			
		case NoteWebFragment.msgUploadError:
			// Drops the upload's loading dialog and tells the user the thumbnail change failed.
			if(fragment.loadingDialog != null && fragment.loadingDialog.isShowing()) {
				fragment.loadingDialog.dismiss();
				fragment.loadingDialog = null;
			}
			
			Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.error_change_user_thumbnail), Toast.LENGTH_SHORT).show();
			break;
			
		case NoteWebFragment.msgLoadedPageInfo:
			String info = (String)msg.obj;
			if(info != null)
			{
				try {
					// The page info must hold "title" and "action". getString throws if either is
					// missing, and then the action bar is left unchanged. Example:
					// {"title":"T","action":"back"} gives the back button titled T, and any action
					// other than back or close gives the menu button.
					JSONObject json = new JSONObject(info);
					
					if(json != null) {
						String titleInfo = json.getString("title");
						int action = NoteWebFragment.actionBarMenuType;
						String param = json.getString("action");
						if(param != null) {
							if(param.equals("back"))
								action = NoteWebFragment.actionBarBackType;
							else if(param.equals("close"))
								action = NoteWebFragment.actionBarMenuClose;
						}
						
						fragment.actionBar.setActionBarState(action, titleInfo, 1);
					}
					
				} 
				catch (JSONException e) {
					Log.e("NoteWebFragment", "MSG_LOADED_PAGE_INFO - ERROR :: JSONException");
					e.printStackTrace();
				}
			}
			
			break;
			
		case NoteWebFragment.msgShowLoading:
			if (fragment.scriptInterface != null) {
				fragment.webViewClient.showLoading();
			}
			break;
			
		case NoteWebFragment.msgHideLoading:
			if (fragment.scriptInterface != null) {
				fragment.webViewClient.hideLoading();
			}
			break;
			
		case NoteWebFragment.msgMainMenuUpdate:
			Activity activity = fragment.getActivity();
			if(activity instanceof MainActivity) {
				((MainActivity)activity).loadMainWebPage();
			}
			break;
			
		case NoteWebFragment.msgCloseFragment:
			
			// Starts as true, so with no input manager or WebView the fragment finishes at once.
			boolean isKeyboardHidden = true;
			if(fragment.inputMethodManager != null && fragment.webView != null) {
				IBinder windowToken = fragment.webView.getApplicationWindowToken();
				// When a hide was issued, the ResultReceiver decides: a hidden keyboard posts
				// msgFinish, and a keyboard still shown retries msgCloseFragment after 100 ms.
				// With no Handler given, the receiver runs on whichever thread delivers it, and
				// sending messages brings the next step back onto this handler.
				isKeyboardHidden = !fragment.inputMethodManager.hideSoftInputFromWindow(windowToken, 0,
						new ResultReceiver(null) {
		
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								
								boolean isKeyboardHidden = resultCode != InputMethodManager.RESULT_SHOWN &&
															resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN;
								
								if(isKeyboardHidden) {
									Log.d(NoteWebFragment.TAG, "MSG_FINISH_FRAGMENT, SoftKeyboard state off - close fragment");
									sendEmptyMessage(NoteWebFragment.msgFinish);
								}
								else {
									sendEmptyMessageDelayed(NoteWebFragment.msgCloseFragment, 100);
								}
							}
		
						}
					);
			}
			// Reached with true only when no keyboard was showing, so msgFinish is sent here and
			// the receiver path is not used.
			if(isKeyboardHidden) {
				Log.d(NoteWebFragment.TAG, "MSG_FINISH_FRAGMENT, SoftKeyboard state off - close fragment");
				sendEmptyMessage(NoteWebFragment.msgFinish);
			}
			break;
			
		}
	
	}
}
