/*
 * Hosts the note upload flow in a single fragment container. The launching intent supplies the
 * note name, page index and download flag. On creation it shows UploadFragment when the user is
 * logged in, or a login NoteWebFragment when not. changeToUploadFragment checks the page's info
 * file, then either swaps the container to UploadFragment or returns a result and finishes. The
 * backPressEnabled flag, changed through setBackPressEnabled, decides whether back is passed on.
 * Fragments reach the activity's Handler through getHandler.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;

@SuppressLint("HandlerLeak")
public class UploadActivity extends Activity {
	private final String logTag = "UploadActivity";
	
	private String noteName;
	private int notePageIndex;
	boolean downloadNote = false;
	private boolean loggedIn;
	
	boolean backPressEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate()");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		
		Intent receivedIntent = getIntent();
		noteName = receivedIntent.getStringExtra("noteName");
		// Missing extras default to page -1 and to not being a download note.
		notePageIndex = receivedIntent.getIntExtra("notePageIndex", -1);
		downloadNote = receivedIntent.getBooleanExtra("isDownloadNote", false);
		
		initializeActivity();

		// After recreation the platform may already have restored a fragment into the container;
		// the back stack is cleared and that fragment removed, so only the one added below stays.
		if(hasFragment())
		{
			Log.e(logTag, "Application was died because unspecified reasons.");
			clearFragmentStack();
			
			Fragment uploadFragment = getFragmentManager().findFragmentById(R.id.layout_fragment_container);
			
			getFragmentManager().beginTransaction().remove(uploadFragment).commit();
		}
		
		Fragment fragment = null;
		String tag = null;
		loggedIn = NoteUtils.isLoggedIn(this);
		// Without a login the web fragment is added with a null tag, so only the upload fragment
		// can be looked up by tag.
		if(loggedIn) {
			fragment = new UploadFragment(noteName,notePageIndex);
			tag = UploadFragment.getFragmentTag();
		} else {
			fragment = NoteWebFragment.newInstance("Login");
		}
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.layout_fragment_container, fragment, tag);
		ft.commit();
	}
	
	@Override
	protected void onResume() {
		Log.i(logTag, "onResume()");
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(logTag, "onPause()");
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.i(logTag, "onStop()");
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy()");
		
		super.onDestroy();
		
		noteName = null;
	}
	
	private void initializeActivity() {
		Log.i(logTag, "InitializeActivity()");
		
	}
	
	private boolean hasFragment() {
		Log.i(logTag, "HasFragment()");
		Fragment uploadFragment = getFragmentManager().findFragmentById(R.id.layout_fragment_container);
		return uploadFragment != null;
	}
	
	@SuppressLint("CommitTransaction")
	private void clearFragmentStack()
	{
		Log.d(logTag, "ClearFragmentStack()");
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		int remainingStackSize = fm.getBackStackEntryCount();
		if (remainingStackSize > 0) {
			Log.e(logTag, "Remaing stack size(before) : " + remainingStackSize);
			
			// Runs once per entry counted at the start. Each pass finds the fragment named by the
			// entry at index 0 and pops one entry at once, so the count drops by one each time.
			for(int i=0; i < remainingStackSize; i++)
			{
				String stackTopTag = fm.getBackStackEntryAt(0).getName();
				
				Fragment stackTopFragment = fm.findFragmentByTag(stackTopTag);
				
				Log.e(logTag, "Remove remaing stackFragment : " + stackTopFragment.getTag());
				fm.popBackStackImmediate();
				
				ft.remove(stackTopFragment);
			}
			Log.e(logTag, "Remaing stack size(after) : " + fm.getBackStackEntryCount());
		} 
	}
	
	/*
	 * UI 변경
	 */
	public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack)
	{
		Log.i(logTag, "ReplaceFragment(), fragmentTag = " + tag + ", withAnimation = " + addToBackStack);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		if(transaction != null)
		{
			// The flag only selects the open transition; the transaction is never added to the
			// back stack, so back does not undo this replace.
			if(addToBackStack)
			{
				// 애니메이션을 준다.
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			}
			transaction.replace(R.id.layout_fragment_container, fragment, tag);
			transaction.commit();
		}
		else
		{
			Log.e(logTag, "ReplaceFragment - transcation is null");
		}
	}
	
	public Handler getHandler() {
		Log.i(logTag, "GetHandler()");
		
		return handler;
	}
	
	@Override
	public void onBackPressed() {
		// While disabled, back presses are swallowed and the user stays on the current screen.
		if(backPressEnabled)
			super.onBackPressed();
	}
	
	public void changeToUploadFragment() {
		Log.i(logTag, "ChangeToUploadFragment()");
		// Builds the path as the book directory, then a separator, then pageIndex_info.page; page
		// 3 gives a file named 3_info.page, which canUploadNote checks.
		String uploadAvailablePensoulFileName = NoteUtils.getBookDir(this, noteName) + File.separator + notePageIndex;
		uploadAvailablePensoulFileName += "_" + "info.page";
		
		boolean isUploadCheck = NoteUtils.canUploadNote(this, uploadAvailablePensoulFileName);
		if(isUploadCheck) {
			// 로그인 됨
			loggedIn = true;
			
			// 지금까지 쌓아온 백스택을 날린다.
			clearFragmentStack();
			// 업로드 페이지로 이동
			UploadFragment uploadFragment = new UploadFragment(noteName, notePageIndex);
			// Passing false means no transition; the cleared stack leaves nothing to go back to.
			replaceFragment(uploadFragment, UploadFragment.getFragmentTag(), false);
		}
		else {
			// 업로드 가능한 데이터가 없다. 즉시 결과를 던지고 종료
			
			Intent result = new Intent();
			// Nothing uploadable: RESULT_OK with upload_available_check false tells the caller
			// this case apart from a finished upload before the activity closes.
			result.putExtra("upload_available_check", false);
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}
	
	public void setBackPressEnabled(boolean enabled) {
		this.backPressEnabled = enabled;
	}

	/**
	 * Created with the activity instance and handed out by getHandler.
	 */
	Handler handler = new UploadActivityHandler(this);
}
