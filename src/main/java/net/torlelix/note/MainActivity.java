/*
 * Runs the app's main screen: one fragment container whose first content is chosen at start-up, a
 * sliding side menu with a tap-to-close overlay, and a back-up/restore panel. onCreate picks that
 * first fragment from an incoming link, the first-run flags, or temp-note preferences left behind
 * by a previous run. Later navigation either swaps the container's fragment through
 * replaceFragment or stacks one on top with addFragmentWithStack. Back and key presses are checked
 * against the side menu, the panel and the current fragment before the default handling runs.
 * Back-up and restore compare data size with free space before starting NoteBackupRestoreTask.
 */
package net.torlelix.note;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.facebook.AppEventsLogger;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.util.List;

import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.ui.FXProgressCircle;

public class MainActivity extends Activity implements ProgressListener, NoteBackUpRestoreListener
{
	/**
	 * Built in onCreate before the start-up routing, which calls hasFilesOfType on it; destroyed
	 * and nulled in onDestroy.
	 */
	private CoverDataManager noteDataManager;
	private FXProgressCircle progressCircle;

	/**
	 * The menu counts as open while this view is VISIBLE, and as sliding while it holds an
	 * Animation.
	 */
	SideMenuLayout sideMenu;
	View closeSideMenuView;
	NoteBackUpRestoreLayout backUpRestoreLayout;
	/**
	 * Kept so checkServerInfo can refuse a second run while this one is unfinished, and so
	 * onDestroy can cancel it.
	 */
	private InfoCheckTask infoTask;
	/**
	 * One dialog reused by showAppVersionCheckDialog; dismissed and dropped in onDestroy.
	 */
	ConfirmDialog noteDialog;

	/**
	 * Horizontal slides of exactly the menu width; both report to animationListener.
	 */
	TranslateAnimation slideInAnimation, slideOutAnimation;
	/**
	 * Fades for the close overlay; they have no listener, so only the slides drive follow-up work.
	 */
	private AlphaAnimation fadeInAnimation, fadeOutAnimation;
	/**
	 * In milliseconds, shared by all four animations so the slide and the fade finish together.
	 */
	private final long animationDuration = 500;
	private SideMenuListener sideMenuListener = new MainMenuListener(this);
	private View.OnClickListener closeSideMenuClickListener = new CloseSideMenuClickListener(this);
	private Animation.AnimationListener animationListener = new MainAnimationListener(this);
	/**
	 * Static, so it outlives any one activity instance; the setter and onDestroy recycle the
	 * bitmap before dropping it.
	 */
	static Bitmap userImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("MainActivity", "onCreate");
		Log.i("MainActivity", "CL NUM = 7088 + (8089 ~ 8111)");

		setContentView(R.layout.activity_main);

		// Starts the asynchronous server check first; the rest of start-up does not wait for it.
		checkServerInfo();

		// 유저 프로필 이미지가 있으면 메모리에 올려 놓는다.
		SharedPreferences preferences = getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE);
		String imageUrl = preferences.getString(NoteUtils.thumbnailUrlKey, "");
		// The empty default means no URL is stored, so no download starts.
		if (!imageUrl.equals("")) {
			UserImageDownloadTask task = new UserImageDownloadTask(imageUrl);
			task.execute();
		}

		backUpRestoreLayout = (NoteBackUpRestoreLayout) findViewById(R.id.layout_note_back_up_restore);
		backUpRestoreLayout.setListener(this);

		closeSideMenuView = findViewById(R.id.view_close_side_menu);
		closeSideMenuView.setOnClickListener(closeSideMenuClickListener);
		
		sideMenu = (SideMenuLayout) findViewById(R.id.side_menu);
		sideMenu.setOnSelectMenuItemListener(sideMenuListener);

		float menuWidth = getResources().getDimension(R.dimen.side_menu_width);
		// From menuWidth pixels off the left edge to its laid-out place; with a 300 px menu it
		// starts at x = -300.
		slideInAnimation = new TranslateAnimation(-menuWidth, 0, 0, 0);
		slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		slideInAnimation.setDuration(animationDuration);
		slideInAnimation.setAnimationListener(animationListener);

		slideOutAnimation = new TranslateAnimation(0, -menuWidth, 0, 0);
		slideOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		slideOutAnimation.setDuration(animationDuration);
		slideOutAnimation.setAnimationListener(animationListener);
		
		fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setDuration(animationDuration);
		
		fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(animationDuration);

		// Must exist before the routing chain below calls hasFilesOfType.
		noteDataManager = new CoverDataManager(this);

		progressCircle = (FXProgressCircle) findViewById(R.id.circle_progress);
		progressCircle.setTrackColor(NoteUtils.overlayColor);
		progressCircle.setProgressColor(NoteUtils.accentColor);
		progressCircle.setProgressWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		progressCircle.setBackgroundWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		// Hidden until back-up or restore work needs it.
		progressCircle.setVisibility(View.GONE);

		Fragment fragment;
		String tag = null;

		// 만일 onCreate가 호출되었는데 각 Fragment들이 살아 있다면,(onSaveInstanceState가 OS에의해 호출되어 프로세스 종료된 이후 onCreate가 호출된 경우)
		// 해당 Fragment를 stack에서 제거만해 주고 새로 생성해서 보여줘야한다.
		if (getCurrentFragment() != null) {
			Log.e("MainActivity", "Application was died because unspecified reasons.");
			// The back stack is emptied first, then the fragment left in the container is removed,
			// so the new one added at the end is the only one there.
			clearFragmentStack();
			Fragment f = getFragmentManager().findFragmentById(R.id.layout_fragment_container);
			getFragmentManager().beginTransaction().remove(f).commit();
		}

		// The branches below are tried in order and the first match wins, so an incoming link
		// opens the web fragment even on a first run.
		Intent intent = getIntent();

		// For App2App
		if (intent != null && intent.getData() != null) {
			String intentAction = intent.getData().toString();
			fragment = new NoteWebFragment("Share", intentAction);
			tag = NoteWebFragment.getFragmentName();
		}
		// 레거시 파일을 restore
		else if (NoteUtils.isFirstRun(this, 0) && noteDataManager.hasFilesOfType(2)) {
			fragment = new RestoreAppFragment();
			tag = RestoreAppFragment.getSimpleClassName();
		}
		// Prev 버전 pen 파일을 업데이트
		else if (NoteUtils.isFirstRun(this, 1) && noteDataManager.hasFilesOfType(4)) {
			fragment = new UpdateAppFragment();
			tag = UpdateAppFragment.getTagName();
		}
		// 펜파일 최적화 및 preference 업데이트
		else if (NoteUtils.isFirstRun(this, 3) && hasPenFiles(this)) {
			fragment = new OptimizeAppFragment();
			tag = OptimizeAppFragment.getClassName();
		}
		// Guide book
		else if (NoteUtils.isFirstRun(this, 2)) {
			fragment = new GuideFragment(true);
			tag = GuideFragment.getClassName();
		} else {
			SharedPreferences prefs = getSharedPreferences("temp_file", Activity.MODE_PRIVATE);
			String tempNoteName = prefs.getString("temp_file_book_name", null);
			int tempPageIndex = prefs.getInt("temp_file_page", -1);
			int tempNoteType = prefs.getInt("temp_file_note_type", -1);
			
			// A missing type falls back to 3, which is also the list mode handed to
			// NoteListFragment below.
			if (tempNoteType == -1) {
				tempNoteType = 3;
			}
			
			String bookDataFile = NoteUtils.getBookDataFile(this, tempNoteName);
			String pageDataFile = NoteUtils.getPageDataFile(this, tempNoteName, tempPageIndex);

			// Cleared before the files are checked, so the saved values are used at most once
			// whether or not they lead anywhere.
			clearTempNotePreferences();

			// Both the book and the page file must exist. The list fragment is still added
			// afterwards, so it sits under CanvasActivity.
			if (StorageManager.fileExists(bookDataFile) && StorageManager.fileExists(pageDataFile)) {
				Intent i = new Intent(this, CanvasActivity.class);
				i.putExtra("temp_exist", true);
				i.putExtra("temp_note_name", tempNoteName);
				i.putExtra("temp_page_index", tempPageIndex);
				i.putExtra("temp_note_type", tempNoteType);
				
				FxUtils.logError("load temp note : " + tempNoteName + ", pageIndex : " + tempPageIndex + ", noteType : " + tempNoteType);

				startActivity(i);
			} else {
				// Nothing usable to reopen, so the working folder is deleted.
				StorageManager.deleteDirectoryRecursive(NoteUtils.getPensoulDir(this));
			}

			fragment = NoteListFragment.newInstance(tempNoteType, tempNoteName, 0);
			tag = NoteListFragment.getFragmentName();
		}

		// The first fragment goes in with no back-stack entry, so back from it leaves the
		// activity.
		getFragmentManager().beginTransaction().add(R.id.layout_fragment_container, fragment, tag).commit();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.e("MainActivity", "[c] onNewIntent()+ " + intent);

		if (intent != null && intent.getData() != null) {
			String targetAction = intent.getData().toString();

			NoteWebFragment webFragment = new NoteWebFragment("Share", targetAction);
			String tag = NoteWebFragment.getFragmentName();

			// The web fragment replaces whatever is shown, without the custom animation and
			// without a back-stack entry.
			replaceFragment(webFragment, tag, false);
		}
	}

	/**
	 * Writes back the same -1 and null defaults that onCreate reads as no saved note; commit()
	 * writes synchronously.
	 */
	private void clearTempNotePreferences()
	{
		Log.d("MainActivity", "ClearTempNotePreferences()+");

		SharedPreferences tempFilePreference = getSharedPreferences("temp_file", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = tempFilePreference.edit();
		editor.putInt("temp_file_page", -1);
		editor.putString("temp_file_book_name", null);
		editor.putInt("temp_file_note_type", -1);
		editor.commit();
	}

	final void checkServerInfo()
	{
		// A task that was never made or has FINISHED allows a new run; a pending or running one
		// makes this call only log.
		if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED) {
			Log.e("MainActivity", "[c] CheckServerInfo - already task running!");
		} else {
			try {
				PackageManager pm;
				PackageInfo pi;
				String packageName = getPackageName();

				pm = getPackageManager();
				pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					int version = pi.versionCode;
					Log.d("MainActivity", "InfoHttpConnection().execute()");
					infoTask = new InfoCheckTask(this, false, new MainInfoListener(this));
					// Sends the logged-in user id and this package's versionCode as the two task
					// parameters.
					infoTask.execute(NoteUtils.getLoggedInUuid(this), String.valueOf(version));
				}
			} catch (PackageManager.NameNotFoundException ne) {
				Log.e("MainActivity", "NameNotFoundException");
			}
		}
	}

	/**
	 * Does nothing when the list already shows the requested mode. It animates only when leaving a
	 * list or web fragment; other fragments are swapped with the plain open transition.
	 */
	private void displayNoteListFragment(int noteType)
	{
		Log.i("MainActivity", "DisplayNoteListFragment noteType : " + noteType);
		
		Fragment fragment = getCurrentFragment();
		
		boolean doAnimation = false;

		// 이미 같은 목록이 표시되어 있는 경우에는 교체하지 않는다.
		if (fragment != null && fragment instanceof NoteListFragment) {
			int currentListMode = ((NoteListFragment) fragment).getListMode();
			if (noteType == currentListMode) return;
			doAnimation = true;
		} else if (fragment != null && fragment instanceof NoteWebFragment) {
			doAnimation = true;
		}

		// The working folder is deleted on every switch that gets past the early return.
		StorageManager.deleteDirectoryRecursive(NoteUtils.getPensoulDir(this));
		
		fragment = NoteListFragment.newInstance(noteType, 203, 0);

		String tag = NoteListFragment.getFragmentName();

		replaceFragment(fragment, tag, doAnimation);
	}

	public boolean isSideMenuVisible()
	{
		return sideMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * True for as long as the menu view still holds an Animation object, which is the only test
	 * made here.
	 */
	public boolean isSideMenuAnimating()
	{
		if (sideMenu.getAnimation() != null) {
			Log.d("MainActivity", "animation is running");
			return true;
		}

		return false;
	}

	/**
	 * Hands the internal pen-file folder and the public Backup folder to the task, with the flag
	 * false.
	 */
	public void doNoteFileBackup()
	{
		Log.i("MainActivity", "[c] DoNoteFileBackup()+");

		String external = NoteUtils.getPublicPensoulDir() + "/Backup";
		String internal = NoteUtils.getPenfileDir(this);

		NoteBackupRestoreTask backupRestore = new NoteBackupRestoreTask(this, this, internal, external, false);
		backupRestore.execute();
	}

	/**
	 * Passes the same two folders as backup in swapped order, with the flag true.
	 */
	public void doNoteFileRestore()
	{
		Log.i("MainActivity", "[c] DoNoteFileRestore()+");

		String external = NoteUtils.getPublicPensoulDir() + "/Backup";
		String internal = NoteUtils.getPenfileDir(this);

		NoteBackupRestoreTask backupRestore = new NoteBackupRestoreTask(this, this, external, internal, true);
		backupRestore.execute();
	}

	
	@Override
	public void onBackPressed() {
		// A menu that is visible but still sliding is not closed here; the press falls through to
		// the checks below.
		if (isSideMenuVisible() && !isSideMenuAnimating()) {
			hideSideMenu();
		} else if (backUpRestoreLayout != null && backUpRestoreLayout.isShown()) {
			// progress circle의 경우 취소가 안되게 한다.
		} else {
			Fragment fragment = getCurrentFragment();

			if (fragment != null) {
				String tag = fragment.getTag();
				if (tag.equals(RestoreAppFragment.getSimpleClassName())) {
					// 종료 안되게 한다.
					return;
				} else if (tag.equals(UpdateAppFragment.getTagName())) {
					// 업데이트 관련 fragment는 종료 안되게 한다.
					return;
				} else if (fragment instanceof NoteWebFragment) {
					NoteWebFragment webFragment = (NoteWebFragment) fragment;

					// 액션바 상태가 2일 때는 웹 페이지에서 뒤로 가게 한다.
					if (webFragment.getActionBarState() == 2) {
						webFragment.navigateTo("back");
						return;
					}
				}
			}

			// Pops the fragment back stack if it has entries, otherwise finishes the activity.
			super.onBackPressed();
		}
	}

	
	/** Side menu items 5 and 6: the list of my notes (3) or of downloaded notes (1). */
	static void navigateToTab(MainActivity main, int noteType) {
		main.displayNoteListFragment(noteType);
	}

	/** The note list's menu button. */
	public void onActionButtonClick() {
		toggleSideMenu();
	}

	/** While the side menu is open or sliding, the note list takes no taps. */
	public boolean isBusy() {
		return isSideMenuVisible() || isSideMenuAnimating();
	}

	/**
	 * Only ever opens the menu; it returns when the menu is open or sliding, or when the note list
	 * is animating, creating a note or showing its settings dialog.
	 */
	public void toggleSideMenu() {
		if(isSideMenuVisible() || isSideMenuAnimating()) return;
		
		closeOptionsMenu();
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof NoteListFragment) {
			NoteListFragment noteList = (NoteListFragment) fragment;

			if (noteList.isPageAnimating() || noteList.isCreatingNote() || noteList.isSettingDialogShowing()) {
				Log.d("MainActivity", "(NoteListFragment) Animation is Running.");
				return;
			}
		}

		showSideMenu();
	}

	
	public void showSideMenu() {
		// Made visible before the animations start, and the badge and online state are refreshed
		// each time the menu opens.
		sideMenu.setVisibility(View.VISIBLE);
		closeSideMenuView.setVisibility(View.VISIBLE);
		sideMenu.refreshInfoBadge();
		sideMenu.refreshOnlineState();
		sideMenu.startAnimation(slideInAnimation);
		closeSideMenuView.startAnimation(fadeInAnimation);
	}

	
	/**
	 * Only starts the slide-out and fade-out; visibility is not changed here, so isSideMenuVisible
	 * stays true while they run.
	 */
	public void hideSideMenu() {
		sideMenu.startAnimation(slideOutAnimation);
		closeSideMenuView.startAnimation(fadeOutAnimation);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		Log.d("MainActivity", "onAttachFragment, fragment tag : " + fragment.getTag());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("MainActivity", "OnKeyDown key : " + keyCode);
		invalidateOptionsMenu();

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isSideMenuVisible()) {
				Log.d("MainActivity", "SideMenu is showing");
				return true;
			}
		}

		Fragment fragment = getCurrentFragment();
		boolean isHandled = false;

		if (fragment != null) {
			if (fragment instanceof NoteListFragment) {
				NoteListFragment noteList = (NoteListFragment) fragment;
				isHandled = noteList.handleKeyDown(keyCode, event);
			}
		}

		if (isHandled) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Returns null when the container holds no fragment.
	 */
	final Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentById(R.id.layout_fragment_container);
	}

	/**
	 * 다운로드한 필기를 연다.
	 */
	public void openDownloadedNote(String uuid, int thumbnailIndex) {
		Log.d("MainActivity", "OpenDownloadedNote()+ noteName : " + uuid + ", thumbnailIndex : " + thumbnailIndex);

		// Opens list mode 1 at the given thumbnail; the working folder is deleted before the swap,
		// as in displayNoteListFragment.
		NoteListFragment newFragment = NoteListFragment.newInstance(1, uuid, thumbnailIndex);
		String tag = NoteListFragment.getFragmentName();

		StorageManager.deleteDirectoryRecursive(NoteUtils.getPensoulDir(this));
		replaceFragment(newFragment, tag, true);
	}

	
	/**
	 * Custom slide animations when asked, otherwise the standard open transition. There is no
	 * back-stack entry, so back does not bring the old fragment back, and commit() throws
	 * IllegalStateException once the activity state has been saved.
	 */
	public void replaceFragment(Fragment fragment, String tag, boolean doAnimation) {
		Log.d("MainActivity", "ReplaceFragment, fragment tag : " + tag);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		if (doAnimation) {
			transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);
		} else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		transaction.replace(R.id.layout_fragment_container, fragment, tag);
		transaction.commit();
	}

	/**
	 * Same as replaceFragment, but commitAllowingStateLoss lets it run after the state was saved;
	 * the change may then be lost if the activity is restored.
	 */
	public void replaceFragmentAllowingStateLoss(Fragment fragment, String tag, boolean doAnimation) {
		Log.d("MainActivity", "ReplaceFragmentAllowingStateLoss, fragment tag : " + tag);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		if (doAnimation) {
			transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out);
		} else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		transaction.replace(R.id.layout_fragment_container, fragment, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Adds on top of the current fragment and records a back-stack entry named by the tag, so back
	 * pops it and clearFragmentStack can find it by that name.
	 */
	public void addFragmentWithStack(Fragment fragment, String tag) {
		Log.d("MainActivity", "AddFragmentWithStack tag : " + tag);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.layout_fragment_container, fragment, tag);
		transaction.addToBackStack(tag);
		transaction.commit();
	}

	
	final void clearFragmentStack() {
		Log.d("MainActivity", "ClearFragmentStack");

		FragmentManager fragManager = this.getFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();

		// The count is read once. Each pass pops one entry, so after stackSize passes the stack is
		// empty: with 3 entries, entry 0 is read and popped three times.
		int stackSize = fragManager.getBackStackEntryCount();
		if (stackSize > 0) {
			Log.e("MainActivity", "Remaing stack size(before) : " + stackSize);
			Fragment stackFragment;

			// back stack에서 index를 일정하게 하면, 삭제하면서 재정렬 되므로 0 번 index 만 삭제해준다.
			for (int i = 0; i < stackSize; i++) {
				stackFragment = fragManager.findFragmentByTag(fragManager.getBackStackEntryAt(0).getName());
				Log.e("MainActivity", "Remove remaing stackFragment : " + stackFragment.getTag());
				// popBackStackImmediate runs at once, so the next pass sees the shortened stack.
				fragManager.popBackStackImmediate();
				transaction.remove(stackFragment);
			}
			Log.e("MainActivity", "Remaing stack size(after) : " + fragManager.getBackStackEntryCount());
		}
	}

	/**
	 * After the stack is cleared the base fragment is current. A URL saved for the web fragment is
	 * removed before it is loaded, so it is used only once; with none saved the page is refreshed.
	 */
	public void closeFragmentWithRefresh() {
		Log.d("MainActivity", "CloseFragmentWithRefresh()+");

		clearFragmentStack();
		Fragment fragment = getCurrentFragment();

		if (fragment != null && fragment instanceof NoteWebFragment) {
			// The page that asked for the login is loaded again once the login is done.
			SharedPreferences prefs = getSharedPreferences("load_url_preference", Context.MODE_PRIVATE);
			String url = prefs.getString("load_web_url", null);
			if (url != null) {
				prefs.edit().remove("load_web_url").commit();
				((NoteWebFragment) fragment).loadUrl(url);
			} else {
				((NoteWebFragment) fragment).navigateTo("refresh");
			}
		}
	}

	
	public CoverDataManager getNoteDataManager() {
		return noteDataManager;
	}

	
	/**
	 * Reuses a web fragment that is already current by loading its Featured page; otherwise it
	 * replaces the current fragment, animating only when that was a note list.
	 */
	public void loadMainWebPage() {
		Log.d("MainActivity", "LoadMainWebPage");

		clearFragmentStack();
		Fragment fragment = getCurrentFragment();
		boolean doAnimation = false;

		if (fragment != null && fragment instanceof NoteWebFragment) {
			((NoteWebFragment) fragment).loadRequestedPage("Featured");
		} else {
			if (fragment instanceof NoteListFragment) {
				doAnimation = true;
			}

			NoteWebFragment webFragment = NoteWebFragment.newInstance("Featured");
			String webTag = NoteWebFragment.getFragmentName();
			replaceFragment(webFragment, webTag, doAnimation);
		}
	}

	/**
	 * A bitmap that is already recycled is just dropped, never recycled twice.
	 */
	public static void setUserImageBitmap(Bitmap bitmap) {
		Log.d("MainActivity", "SetUserImageBitmap bitmap : " + bitmap);

		if (userImage != null) {
			if (! userImage.isRecycled()) {
				userImage.recycle();
				Log.d("MainActivity", "sUserImageBitmap recycle");
			}

			userImage = null;	
		}

		userImage = bitmap;
	}

	public static Bitmap getUserImageBitmap() {
		Log.d("MainActivity", "GetUserImageBitmap bitmap : " + userImage);
		return userImage;
	}

	@Override
	protected void onResume()
	{
		Log.i("MainActivity", "onResume");
		super.onResume();

		// Facebook analytics
		AppEventsLogger.activateApp(this, "FACEBOOK_APP_ID_PRIMARY");
		AppEventsLogger.activateApp(this, "FACEBOOK_APP_ID_SECONDARY");
	}

	@Override
	protected void onPause()
	{
		Log.i("MainActivity", "onPause");
		super.onPause();

		AppEventsLogger.deactivateApp(this, "FACEBOOK_APP_ID_PRIMARY");
		AppEventsLogger.deactivateApp(this, "FACEBOOK_APP_ID_SECONDARY");
	}

	@Override
	protected void onStop()
	{
		Log.i("MainActivity", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("MainActivity", "onDestroy");

		// Temp-note preferences and the working folder are cleared on a normal destroy, so
		// onCreate's temp-note branch finds nothing to reopen afterwards.
		clearTempNotePreferences();
		StorageManager.deleteDirectoryRecursive(NoteUtils.getPensoulDir(this));

		if (noteDataManager != null) {
			noteDataManager.destroy();
			noteDataManager = null;
		}

		// The static bitmap is recycled here as well, so no other instance can use it after this
		// point.
		if (userImage != null) {
			if (! userImage.isRecycled()) {
				userImage.recycle();
			}

			userImage = null;
		}

		if (progressCircle != null) {
			progressCircle.stop();
			progressCircle.release();
			progressCircle = null;
		}

		// Cancels the server check only if it has not finished, with interruption allowed.
		if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED) {
			infoTask.cancel(true);
		}

		if (noteDialog != null) {
			if (noteDialog.isShowing()) {
				noteDialog.dismiss();
			}

			noteDialog = null;
		}
	}

	/**
	 * Stacked with a back-stack entry, so back returns to the page below and
	 * closeFragmentWithRefresh can clear it.
	 */
	public void showLoginFragment(String data) {
		NoteWebFragment logInFragment = new NoteWebFragment("Login", data);
		addFragmentWithStack(logInFragment, NoteWebFragment.getFragmentName());
	}

	/**
	 * Mode and state 10 are set only when the panel goes from hidden to shown; repeat calls while
	 * it is shown change nothing.
	 */
	public void showBackUpRestoreLayout(boolean isShow, int type)
	{
		if (backUpRestoreLayout != null) {
			if (isShow) {
				if (!backUpRestoreLayout.isShown()) {
					backUpRestoreLayout.setVisibility(View.VISIBLE);
					backUpRestoreLayout.setModeAndState(type, 10);
				}
			} else {
				if (backUpRestoreLayout.isShown()) {
					backUpRestoreLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void dismiss()
	{
		Log.i("MainActivity", "OnClickCancelButton()");

		if (backUpRestoreLayout != null && backUpRestoreLayout.isShown()) {
			backUpRestoreLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickStartButton(int buttonPress)
	{
		Log.i("MainActivity", "OnClickStartButton()");

		if (backUpRestoreLayout != null) {
			backUpRestoreLayout.setModeAndState(buttonPress, 11);
		}

		// BackUp
		if (buttonPress == 0) {
			long internalPensoulDataSize = 0;
			internalPensoulDataSize += getFolderSize(NoteUtils.getDataDir(this));
			internalPensoulDataSize += getFolderSize(NoteUtils.getDownloadDir(this));

			long externalMemorySize = StorageManager.getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
			Log.e("MainActivity", "[c] internalPensoulDataSize: " + internalPensoulDataSize + ", externalMemorySize: " + externalMemorySize);

			// The sizes of the data and download folders are added up and compared with the free
			// external space. With 120 MB of data and 100 MB free, the 20 MB shortfall is
			// formatted into the error text and the panel goes to state 13.
			if (internalPensoulDataSize > externalMemorySize) {
				String notEnoughSizeString = NoteUtils.formatFileSize(internalPensoulDataSize - externalMemorySize);
				if (backUpRestoreLayout != null) {
					backUpRestoreLayout.setModeAndState(buttonPress, 13);
					backUpRestoreLayout.setDetailText(String.format(getResources().getString(R.string.note_back_up_restore_error), notEnoughSizeString));
				}
			} else {
				doNoteFileBackup();
			}
		}
		// Restore
		else if (buttonPress == 1) {
			long internalMemorySize = StorageManager.getAvailableSpace(Environment.getDataDirectory().getAbsolutePath());
			long externalPensoulDataSize = getNoteFileSize(NoteUtils.getPublicPensoulDir() + "/Backup");

			Log.e("MainActivity", "[c] Restore - internalMemorySize: " + internalMemorySize + ", externalPensoulDataSize: " + externalPensoulDataSize);

			// The uncompressed size of the .pen backups is compared with the free space on the
			// data partition; a shortfall is shown the same way as for backup.
			if (internalMemorySize < externalPensoulDataSize) {
				String notEnoughSizeString = NoteUtils.formatFileSize(externalPensoulDataSize - internalMemorySize);
				if (backUpRestoreLayout != null) {
					backUpRestoreLayout.setModeAndState(buttonPress, 13);
					backUpRestoreLayout.setDetailText(String.format(getResources().getString(R.string.note_back_up_restore_error), notEnoughSizeString));
				}
			} else {
				doNoteFileRestore();
			}
		}
	}

	@Override
	public void onClickConfirmButton(int buttonType) {
		Log.i("MainActivity", "OnClickConfirmButton()");

		// Hides the panel. The adapter is refreshed only when the current fragment is a
		// SettingFragment.
		if (backUpRestoreLayout != null && backUpRestoreLayout.isShown()) {
			backUpRestoreLayout.setVisibility(View.GONE);
		}

		// backupRestoreButtonType 0: backup, 1: restore
		if (buttonType == 0 || buttonType == 1) {
			Fragment fragment = getCurrentFragment();
			// 현재 fragment가 BackUpRestoreFragment인 경우만 refresh 해준다.
			if (fragment != null && fragment instanceof SettingFragment) {
				((SettingFragment) fragment).refreshAdapter();
			}
		}
	}

	
	/**
	 * Builds a new dialog on each call; the button listener receives isRestore along with the
	 * dialog itself.
	 */
	void showUnknownErrorDialog(final boolean isRestore) {
		ConfirmDialog dialog = new ConfirmDialog(this, 2);
		dialog.setDialogTitle(getResources().getString(R.string.dialog_alert_title));
		dialog.setMessage(getResources().getString(R.string.note_back_up_restore_unknown_error));
		dialog.setPositiveText(getResources().getString(R.string.dialog_retry));
		dialog.setNegativeText(getResources().getString(R.string.dialog_finish));

		dialog.setButtonListener(new MainExitDialogListener(this, isRestore, dialog));
		dialog.setOnKeyListener(new MainKeyListener(this));
		dialog.setOnShowListener(new MainShowListener(this));
		dialog.show();
	}

	
	/**
	 * Adds up the byte lengths of all files, recursing into subfolders. A path that cannot be
	 * listed, or is not a folder, counts as 0.
	 */
	private long getFolderSize(String stringPath)
	{
		File file = new File(stringPath);

		long fileOrDsize = 0;
		File[] fileList = file.listFiles();

		if (fileList != null) {
			for (File childFile : fileList) {
				if (childFile.isFile()) {
					fileOrDsize += childFile.length();
				} else if (childFile.isDirectory()) {
					fileOrDsize += getFolderSize(childFile.getAbsolutePath());
				}
			}
		} else {
			Log.e("MainActivity", "[c] FolderFileSize - return null!");
			return fileOrDsize;
		}

		Log.e("MainActivity", "[c] FolderFileSize - " + fileOrDsize);

		return fileOrDsize;
	}

	
	/**
	 * Only files directly inside the folder whose name contains ".pen" anywhere are counted. Each
	 * is read as a zip and the uncompressed sizes of its entries are added up. A file whose
	 * headers fail to read adds nothing, because the exception comes before any of its sizes are
	 * added.
	 */
	private long getNoteFileSize(String filePath)
	{
		long fileSize = 0;
		net.lingala.zip4j.model.FileHeader pozipFileHeader;
		List penFileList;

		File file = new File(filePath);
		net.lingala.zip4j.core.ZipFile zipFile;

		File[] fileList = file.listFiles();

		if (fileList != null) {
			for (File childFile : fileList) {
				if (childFile.isFile() && childFile.getName().contains(".pen")) {
					try {
						zipFile = new net.lingala.zip4j.core.ZipFile(childFile);
						penFileList = zipFile.getFileHeaders();
						int listSize = penFileList.size();

						for (int index = 0; index < listSize; index++) {
							pozipFileHeader = (net.lingala.zip4j.model.FileHeader) penFileList.get(index);
							fileSize += pozipFileHeader.getUncompressedSize();
						}
					} catch(net.lingala.zip4j.exception.ZipException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.e("MainActivity", "[c] FolderFileSize - return null!");
			return fileSize;
		}

		return fileSize;
	}

	/**
	 * Reuses the one dialog, dismissing it if it is showing, then sets its text and listeners and
	 * shows it again.
	 */
	public void showAppVersionCheckDialog()
	{
		if (noteDialog == null) {
			noteDialog = new ConfirmDialog(this, 1);
		}

		if (noteDialog.isShowing()) {
			noteDialog.dismiss();
		}
		
		noteDialog.setDialogTitle(getString(R.string.download_check_app_version_title));
		noteDialog.setMessage(getString(R.string.download_check_app_version_message));
		noteDialog.setPositiveText(getString(R.string.ok));

		noteDialog.setButtonListener(new MainMarketDialogListener(this));
		noteDialog.setOnKeyListener(new MainBackKeyListener(this));
		noteDialog.show();
	}

	
	/**
	 * Looks only at the top level of the data and download folders and returns on the first file
	 * whose name contains ".pen".
	 */
	static public boolean hasPenFiles(Context context)
	{
		String dataDirName = NoteUtils.getDataDir(context);
		File dirDataFile = new File(dataDirName);
		File[] listDataFile = dirDataFile.listFiles();

		if (listDataFile != null) {
			for (File childFile : listDataFile) {
				if (childFile.isFile()) {
					String fileName = childFile.getName();
					if (fileName.contains(".pen")) {
						Log.i("MainActivity", "[c] HasOptimizePenfileAndPreferenceUpdate() #1 true: " + fileName);
						return true;
					}
				}
			}
		}
		String downloadDirName = NoteUtils.getDownloadDir(context);
		File dirDownloadFile = new File(downloadDirName);
		File[] listDownloadFile = dirDownloadFile.listFiles();

		if (listDownloadFile != null) {
			for (File childFile : listDownloadFile) {
				if (childFile.isFile()) {
					String fileName = childFile.getName();
					if (fileName.contains(".pen")) {
						Log.i("MainActivity", "[c] HasOptimizePenfileAndPreferenceUpdate() #2 true: " + fileName);
						return true;
					}
				}
			}
		}

		// When none is found, first-run flag 3 is cleared, which is the flag onCreate tests before
		// calling this.
		NoteUtils.setFirstRun(context, 3, false);

		Log.i("MainActivity", "[c] HasOptimizePenfileAndPreferenceUpdate() - false");
		return false;
	}
}
