/*
 * A note browser fragment that shows the notes of one list mode as pages of an FXViewPager, fed by
 * a NotePagerAdapter over the CoverDataManager taken from MainActivity. onCreateView reads the
 * factory arguments, scans the notes and moves the pager to the requested note and page. The
 * options menu starts a CreateNoteTask or opens the pen/hand mode dialog. Opening a note plays a
 * fake-cover zoom, and setting a cover runs a camera or gallery pick, then CropActivity, then a
 * scale-and-copy step in onActivityResult. onPause sets needsReload so that the next onStart
 * rescans the notes and refreshes the adapter.
 */
package net.torlelix.note;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.NoteInfo;
import com.torlelix.fxpen.PngEncoder;
import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.note.dialog.EditTextDialog;
import net.torlelix.note.dialog.ListDialog;
import net.torlelix.note.imagecrop.CropActivity;
import net.torlelix.ui.FXProgressCircle;

public class NoteListFragment extends Fragment {

	/**
	 * Overlay shown together with progressCircle; onPause hides both.
	 */
	RelativeLayout lockLayout;
	
    /**
     * Full-screen layer that holds the fake cover image; startActivityWithAnimation shows it and
     * onResume hides it again.
     */
    private RelativeLayout fakeLayout;
	
    /**
     * Copy of the tapped cover that is animated from the tapped view's place to its own laid-out
     * place.
     */
    private ImageView fakeViewImage;
    ImageView fakeMenuImage;
    
    RelativeLayout fakeViewLayout;
    private TextView fakeNoteTitle;
    private TextView fakeNoteInfo;
    private ImageView fakeNoteImage;

    
	ListDialog settingDialog;

	FXProgressCircle progressCircle;
	
	private Button sideMenuButton;
	
    /**
     * Margins read from fakeViewImage's layout params in onCreateView and subtracted in the
     * open-note translation, so the animation ends where the image is laid out.
     */
    private int coverLeftMargin;
    private int coverTopMargin;

    
    /**
     * Also the text limit given to the rename dialog. flagDefault reuses the same value.
     */
    private final int inputMaxLength = 200;
    /**
     * Only used to build the folder name shown in the save-thumbnails toast.
     */
    private final String noteRootDir = "Pensoul/Note/";
    private final int flagNone = 0;
    private final int flagDefault = inputMaxLength;
    private final int longAnimDuration = 700;
    private final int shortAnimDuration = 500;
    
    private final int itemsPerRow = 4;
	
    private int screenWidth;
    private int screenHeight;
	
    UpdateFileTask updateTask;
    
    ConvertManager penHelper = new ConvertManager();
    
    CoverDataManager noteStore;
    
    FXViewPager viewPager;
    
    /**
     * One of the listMode constants below. It is set from the arguments in onCreateView and passed
     * to every scan, lookup and note path call.
     */
    int listMode;
    
    /**
     * Set in onPause and consumed in onStart, so notes are rescanned only after the fragment was
     * paused.
     */
    private boolean needsReload = false;
    
    /**
     * True until the first pager setup in onCreateView is done; it is cleared just before the
     * first moveToPage.
     */
    boolean initializing = true;
    
    MainActivity activity;
    
    /**
     * The factories only produce listModeDownload (1) or listModeDefault (3); the argument default
     * is also listModeDefault.
     */
    private final int listModeNone = 0;
    private final int listModeDownload = 1;
    private final int listModeCustom = 2;
    private final int listModeDefault = 3;
    private final int listModeExtra = 4;
    private final int listModeRecent = 5;
    
    private final int extraNone = 0;
    private final int extraDownload = 1;
    
    /**
     * Request codes for startActivityForResult. The gallery pick uses the literal 97, in both
     * pickImage and onActivityResult.
     */
    private final int requestCamera = 98;
    private final int requestCrop = 99;
    
    /**
     * Output location of the camera capture. onActivityResult deletes it after a cancel or after
     * the crop finishes.
     */
    private Uri cameraImageUri;
    
    /**
     * Note that receives the cropped cover. The crop result is applied only while this is
     * non-null.
     */
    String coverNoteName;
    
    /**
     * Kept across view re-creation, so the layout is inflated and wired only once per fragment
     * instance.
     */
    private View rootView;

    /**
     * Builds a fragment that opens on a named note. Example: run_type 2, "Trip", 3 gives list mode
     * 3 with "Trip" and page index 3 in the arguments.
     */
    public static NoteListFragment newInstance(int run_type, String noteName, int index) {
    	Log.d("NoteListFragment", "NewInstance noteCoverType : " + run_type + ", noteName : " + noteName + ", pageIndex : " +  index);
    	
    	// Any run_type other than 1 becomes listModeDefault (3); 1 stays listModeDownload.
    	int noteType = (run_type == 1) ? 1 : 3;
    	
    	Bundle args = new Bundle();
    	args.putInt("extra_list_mode", noteType);
    	args.putString("extra_note_name", noteName);
    	args.putInt("extra_page_index", index);

    	NoteListFragment fragment = new NoteListFragment();
    	fragment.setArguments(args);

        return fragment;
    }
    
    /**
     * Builds a fragment positioned by flag instead of by name. Only the presence of
     * extra_display_note_flag makes onCreateView take the flag path.
     */
    public static NoteListFragment newInstance(int run_type, int flag, int index) {
    	Log.d("NoteListFragment", "NewInstance noteCoverType : " + run_type + ", flag : " +  flag);
    	
    	int noteType = (run_type == 1) ? 1 : 3;
    	// Any flag other than 204 is stored as 203, so onCreateView only has to tell these two
    	// apart.
    	int newFlag = (flag == 204) ? 204 : 203;
    	
    	Bundle args = new Bundle();
    	args.putInt("extra_list_mode", noteType);
    	args.putInt("extra_display_note_flag", newFlag);
    	args.putInt("extra_page_index", index);

    	NoteListFragment fragment = new NoteListFragment();
    	fragment.setArguments(args);

        return fragment;
    }

    public static String getFragmentName() {
    	return NoteListFragment.class.getSimpleName();
    }

    public int getListMode() {
    	return listMode;
    }

    NotePagerAdapter pagerAdapter;
    
    private final int spanCount = 2;
    
    /**
     * Runs before onCreateView, so the directories exist and the screen size is known before any
     * pager or animation code uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i("NoteListFragment", "onCreate");
    	
    	activity = (MainActivity) getActivity();
    	
    	Window window = activity.getWindow();
    	// Lets the layout extend over the status bar area.
    	window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    	
        setHasOptionsMenu(true);
        
        // Each creation clears the converter's update folder and deletes the download temp
        // directory, so leftovers from an earlier run are not reused.
        penHelper.clearUpdateFolder(getActivity());
        
        StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(getActivity()));
        
        File dir = new File(NoteUtils.getPensoulDir(getActivity()));
        if (!dir.exists()) {
        	dir.mkdirs();
        }
        
        dir = new File(NoteUtils.getDataDir(getActivity()));
        if (!dir.exists()) {
        	dir.mkdirs();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // screenWidth is the slide distance in startCreateNoteAnimation.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	Log.i("NoteListFragment", "onCreateView");

    	// The view is built only on the first call; later calls return the cached rootView with
    	// its current pager state.
    	if (rootView == null) {

        	rootView = inflater.inflate(R.layout.fragment_notelist, container, false);


		 	sideMenuButton = (Button)rootView.findViewById(R.id.side_menu_button);
		 	sideMenuButton.setOnClickListener(new NoteListButtonListener(this));
		 	
    	    lockLayout = (RelativeLayout)rootView.findViewById(R.id.layout_lock);
	    	
	    	fakeLayout = (RelativeLayout)rootView.findViewById(R.id.layout_fake);
        	fakeMenuImage = (ImageView)rootView.findViewById(R.id.img_fake_menu);
        	fakeViewImage = (ImageView)rootView.findViewById(R.id.img_fake_view);

        	
        	fakeViewLayout = (RelativeLayout)rootView.findViewById(R.id.layout_fake_view);
            fakeNoteTitle = (TextView)rootView.findViewById(R.id.fake_note_title);
            fakeNoteInfo = (TextView)rootView.findViewById(R.id.fake_note_info);
            fakeNoteImage = (ImageView)rootView.findViewById(R.id.fake_note_image);
            
            // Read before layout changes anything, so the margins are those from the XML layout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fakeViewImage.getLayoutParams();
            coverTopMargin = lp.topMargin;
            coverLeftMargin = lp.leftMargin;
        	
            progressCircle = (FXProgressCircle)rootView.findViewById(R.id.circle_progress);
            progressCircle.setTrackColor(NoteUtils.overlayColor);
            progressCircle.setProgressColor(NoteUtils.accentColor);
            progressCircle.setBackgroundWidth((int)getResources().getDimension(R.dimen.progress_circle_rim_width));
            progressCircle.setProgressWidth((int)getResources().getDimension(R.dimen.progress_circle_rim_width));
        	
            
            noteStore = activity.getNoteDataManager();
            
        	viewPager = (FXViewPager)rootView.findViewById(R.id.view_pager);
        	// Pages fade from fully transparent to opaque while scrolling, and the title and info
        	// views fade with them.
        	viewPager.setPageAlphaRange(0.0f, 1.0f);
        	viewPager.setFadeViews(true, new int[]{R.id.tv_note_title, R.id.tv_note_info});

        	viewPager.setOnPageChangeListener(pageChangeListener);
        	
        	pagerAdapter = new NotePagerAdapter(getActivity(), noteStore, adapterListener);
        	viewPager.setAdapter(pagerAdapter);
        	
        	
        	// Defaults open the first page of the first note in default mode when there are no
        	// arguments.
        	int pageIndex = 0; 
        	int position = 0;
        	// Notes are scanned below only if the arguments did not already trigger a scan
        	boolean mScanNotes = true;
        	listMode = listModeDefault;
        	
        	if (getArguments() != null) {
        		Bundle bundle = getArguments();
        		
        		listMode = bundle.getInt("extra_list_mode", listModeDefault);
        		pageIndex = bundle.getInt("extra_page_index", 0);
        		
        		// Flag path. It scans first, because the note count decides the position.
        		if (bundle.containsKey("extra_display_note_flag")) {
        			noteStore.scanNotes(listMode);
        			
        			int flag = bundle.getInt("extra_display_note_flag", 203);
        			
        			if (flag == 204) {
        				mScanNotes = false;
        				// With flag 204 the position is the note count, e.g. 5 notes give position
        				// 5; in download mode one is taken off, giving 4.
        				position = noteStore.getNoteCount(listMode);
        				
        				if (listMode == listModeDownload) {
        					position--;
        				}
        				
        			} else {
        				mScanNotes = false;
        				position = 0;
        			}
        			
        		} else {
            		// Name path. Without a name the pager opens at position 0, and the scan below
            		// still runs.
            		String noteName = bundle.getString("extra_note_name", null);
            		
            		if (noteName == null) {
            			position = 0;
            		} else {
            			noteStore.scanNotes(listMode);
            			position = noteStore.indexOfNote(listMode, noteName);
            			// An unknown name (-1) falls back to the first note. Either way the notes
            			// were just scanned, so the extra scan is skipped.
            			if (position == -1) {
            				position = 0;
            				mScanNotes = false;
            			} else {
            				mScanNotes = false;
            			}
            		}
        		}
        		
        		// Arguments are consumed once and cleared, so later reads of getArguments see an
        		// empty bundle.
        		bundle.clear();
        	}
        	
        	if (mScanNotes) {
        		noteStore.scanNotes(listMode);
        	}
        	
        	// The adapter must know the list mode before refreshDataList builds its list from the
        	// scanned store.
        	pagerAdapter.setNoteType(listMode);
        	pagerAdapter.refreshDataList();        	
        	
     	    initializing = false;
     	    
     	    // Page positioning is handed to the pager; InitialPageMoveListener is told when the
     	    // move ends.
     	    viewPager.moveToPage(position, pageIndex, pageMoveListener);
        }	 
    	
       
        return rootView;
    }
    
	/**
	 * Called each time the menu is about to show, so the icons follow changes made while other
	 * fragments were on top.
	 */
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
    	FragmentManager fm = getFragmentManager();
    	fm.beginTransaction();
    	
		int count = fm.getBackStackEntryCount();
		// While any fragment is on the back stack, the whole note-list group is hidden.
		if (count > 0) {
			menu.setGroupVisible(R.id.note_list_menu_group, false);
			
		} else {
			menu.setGroupVisible(R.id.note_list_menu_group, true);
			
			// Item 1 shows the current drawing mode and item 0 is shown only in default list mode,
			// as in onCreateOptionsMenu.
			MenuItem item = menu.getItem(1);
	        if (NoteUtils.isPenDrawingMode(getActivity())) {
	        	item.setIcon(R.drawable.optionpopup_icon_pen);
	        } else {
	        	item.setIcon(R.drawable.optionpopup_icon_hand);
	        }
	        
	        updateMenuVisibility(menu.getItem(0));
		}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_list_menu, menu);
        MenuItem item = menu.getItem(1);
        if (NoteUtils.isPenDrawingMode(getActivity())) {
        	item.setIcon(R.drawable.optionpopup_icon_pen);
        } else {
        	item.setIcon(R.drawable.optionpopup_icon_hand);
        }
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	/**
	 * Only one CreateNoteTask may run at a time. A second tap while it runs just falls through to
	 * the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_note) {

            if (isCreatingNote()) {
            	Log.d("NoteListFragment", "mCreateNoteTask is running");
                return super.onOptionsItemSelected(item);
            }
            
            // With no user notes the task is created with true, and no target page is set.
            if (noteStore.isUserNotesEmpty()) {
            	
            	createNoteTask = new CreateNoteTask(this, true);
            	createNoteTask.execute();
            	
            } else {
            	// The new-note page is second to last: with 7 pages it is index 5. If the pager is
            	// elsewhere, the task is given that page to move to first.
            	final int newNoteIndex = pagerAdapter.getPageCount() - 2;

            	int currentPage = viewPager.getCurrentItem();
            	if (currentPage == newNoteIndex) {
        			createNoteTask = new CreateNoteTask(this, false);
        			createNoteTask.execute();
            	} else {
            		// Move to the new-note page first, then create the note
            		createNoteTask = new CreateNoteTask(this, false);
        			createNoteTask.setTargetPage(newNoteIndex, 4);
        			createNoteTask.execute();
            	}
    			
            }
        	
        	
        } else if (item.getItemId() == R.id.menu_select_mode) {
        	
        	// The dialog's listener gets this menu item, so it can change the icon after a mode is
        	// chosen.
        	net.torlelix.note.dialog.SelectModeDialog dialog = new net.torlelix.note.dialog.SelectModeDialog(getActivity());
        	dialog.setButtonListener(new MenuItemCheckListener(this, dialog, item));
        	dialog.showModeDialog();
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shared pen/hand icon choice for a menu item, the same test the menu callbacks make from
     * NoteUtils.
     */
    void setMenuIcon(boolean isPenMode, MenuItem item) {
    	if (isPenMode) {
    		item.setIcon(R.drawable.optionpopup_icon_pen);
        } else {
        	item.setIcon(R.drawable.optionpopup_icon_hand);
        }
    }
    
    

    /**
     * Only default mode allows the item to show; all other list modes hide it.
     */
    private void updateMenuVisibility(MenuItem menuItem) {
    	if (listMode == listModeDefault) {
    		menuItem.setVisible(true);
    	} else {
    		menuItem.setVisible(false);
    	}
    }
    
    void showFakeNote(CoverData data, int index) {
    	Log.i("NoteListFragment", "ChangeFakeNoteView");
    	
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

        String dateString = format.format(date);
        
        int cnt = data.pageCount;
        String pageCnt = String.format(getActivity().getResources().getQuantityString(R.plurals.note_setting_page_cnt, cnt), cnt);

        dateString = dateString + File.separator + pageCnt;
        
        fakeNoteTitle.setText(data.name);
        fakeNoteInfo.setText(dateString);
        fakeNoteImage.setImageResource(NoteUtils.getPagerColor(index));
    }
    
    /**
     * Plays the new-note transition: the card grows from 70% to full size and opacity over 1000 ms
     * while the pager slides a screen width away.
     */
    void startCreateNoteAnimation(boolean init) {
    	Log.i("NoteListFragment", "StartCreateNoteAnimation");
    	
    	AnimationSet animSet = new AnimationSet(true);
        animSet.setAnimationListener(new FadeInAnimationListener(this));
        
        ScaleAnimation scale = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        animSet.addAnimation(scale);
        

        AlphaAnimation alpha = new AlphaAnimation(0.7f, 1.0f);
        alpha.setDuration(1000);
        animSet.addAnimation(alpha);
        
        // init slides the pager right, otherwise left, by the full screen width.
        int translate = init ? screenWidth : -screenWidth;
        Animation anim = new TranslateAnimation(0, translate, 0, 0);
        anim.setDuration(1000);
    
        // FadeInAnimationListener is attached only to the card's set, so the pager slide has no
        // completion callback of its own.
        viewPager.startAnimation(anim);
    	fakeViewLayout.startAnimation(animSet);
    }
    
    /**
     * After a pause, notes may have changed in another screen, so they are scanned again and the
     * adapter rebuilt once.
     */
    @Override
    public void onStart() {
    	Log.i("NoteListFragment", "onStart");
    	super.onStart();
    	
    	if (needsReload) {
    		needsReload = false;
    		noteStore.scanNotes(listMode);
    		pagerAdapter.refreshDataList();
    		
    	}
    }

    /**
     * Receives the delayed message 98 posted by startActivityWithAnimation.
     */
    Handler handler = new ToolbarHandler(this);

    
    public boolean isSettingDialogShowing() {
    	if (settingDialog != null && settingDialog.isShowing()) {
    		Log.d("NoteListFragment", "Setting Dialog is showing");
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * Any animation still attached to the pager counts as running; onResume and onPause clear it,
     * so none survives a pause.
     */
    public boolean isPageAnimating() {
    	if (viewPager.getAnimation() != null) {
			Log.d("NoteListFragment", "animation is running");
    		return true;
    	}
    	return false;
    }
    
    /**
     * Listener objects are separate classes built with this fragment, so their callbacks can reach
     * its fields and methods.
     */
    private PageMoveListener pageMoveListener = new InitialPageMoveListener(this);
    
    private NotePagerListener adapterListener = new NoteListItemListener(this);
    
    private OnPageChangeListener pageChangeListener = new PagerListener(this);
    
    /**
     * A task counts as running until its status becomes FINISHED, including while still pending.
     */
    public boolean isCreatingNote() {
    	if (createNoteTask != null && createNoteTask.getStatus() != AsyncTask.Status.FINISHED) {
    		Log.d("NoteListFragment", "CreateNoteTask is running");
    		return true;
    	}
    	return false;
    }
	CreateNoteTask createNoteTask;
    
    /**
     * Undoes the open-note animation state: animations are cleared, the pager is shown again and
     * both fake layers are hidden.
     */
    @Override
    public void onResume() {
    	Log.i("NoteListFragment", "onResume");
    	super.onResume();
    	
    	fakeViewImage.clearAnimation();
    	viewPager.clearAnimation();
    	fakeViewLayout.clearAnimation();
    	
    	if (viewPager.getVisibility() != View.VISIBLE) {
    		viewPager.setVisibility(View.VISIBLE);
    	}
        if (fakeLayout.getVisibility() == View.VISIBLE) {
        	fakeLayout.setVisibility(View.GONE);
        }
        if (fakeViewLayout.getVisibility() == View.VISIBLE) {
        	fakeViewLayout.setVisibility(View.GONE);
        }
        
        setSideMenuVisible(true);
    }
    
    /**
     * Tears down transient UI so nothing stale shows on return: the running update task is
     * stopped, the setting dialog dropped, the progress UI hidden and animations cleared.
     */
    @Override
    public void onPause() {
    	Log.i("NoteListFragment", "onPause");
    	super.onPause();
    	
    	setSideMenuVisible(false);
    	
    	if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
			Log.e("NoteListFragment", "UpdateTask cancel.");
			updateTask.stopTask();
			updateTask = null;
		}
    	
        // Set on every pause so onStart rescans.
        needsReload = true;
        
        if (settingDialog != null) {
        	if (settingDialog.isShowing()) {
        		settingDialog.dismiss();
        	}
        	settingDialog = null;
        }
        
        if (progressCircle != null) {
        	progressCircle.stop();
        	progressCircle.setVisibility(View.GONE);
        	lockLayout.setVisibility(View.GONE);
        }
        
        fakeViewImage.clearAnimation();
        viewPager.clearAnimation();
        fakeViewLayout.clearAnimation();
    }
    
    @Override
    public void onStop() {
    	Log.i("NoteListFragment", "onStop");
    	super.onStop();
    	
    }
    
    /**
     * Stops and releases the progress circle before the fragment goes away; the null check keeps
     * this safe if the view was never built.
     */
    @Override
    public void onDestroy() {
    	Log.i("NoteListFragment", "onDestroy");
    	if (progressCircle != null) {
        	progressCircle.stop();
        	progressCircle.release();
        	progressCircle = null;
        }
    	
    	super.onDestroy();
    }
    
    
    /**
     * Returns true to consume menu and back presses while an animation, note creation or page
     * scroll is running; other keys and idle states return false.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
    	
    	if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.d("NoteListFragment", "OnKeyDown key : " + keyCode);
    		if (isPageAnimating() ||
					isCreatingNote() ||
					viewPager.isPageMoving() ||
					!viewPager.isScrollIdle()) {
    			Log.d("NoteListFragment", "Animation is running");
    			return true;
    			
    		}
    	}
    	
    	return false;
    }
    
    
    /**
     * Drives the cover flow: a camera or gallery result goes on to the crop screen, and the crop
     * result is scaled and copied into the note folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i("NoteListFragment", "OnActivityResult");
    	
    	if (resultCode != Activity.RESULT_OK) {
    		// Remove temporary image files left by a cancelled capture or crop
    		if (requestCode == requestCrop || requestCode == requestCamera) {
    			if (cameraImageUri != null) {
    				String filePath = cameraImageUri.getPath();
    				if (StorageManager.fileExists(filePath)) {
    					File f = new File(filePath);
    					f.delete();
    				}
				}
				
				if (data != null) {
					if (data.getData() != null) {
						String filePath = data.getData().getPath();
						
						if (StorageManager.fileExists(filePath)) {
	    					File f = new File(filePath);
	    					f.delete();
	    				}
					}
				}
    		}
    		
    		return;
    	}
    	
		// Example: a capture returns to requestCamera, which opens the crop on cameraImageUri; the
		// crop then returns to requestCrop.
		switch (requestCode) {
			case requestCamera: {
				cropCoverImage(cameraImageUri);
			}
			break;
			case 97: {
				// For a gallery pick the source image URI comes from the result intent.
				cropCoverImage(data.getData());
			}
			break;
			
			case requestCrop: {
				// The camera file is only the crop input, so it is removed once the crop result
				// arrives.
				if (cameraImageUri != null) {
    				String filePath = cameraImageUri.getPath();
    				if (StorageManager.fileExists(filePath)) {
    					File f = new File(filePath);
    					f.delete();
    					cameraImageUri = null;
    				}
				}
				if (coverNoteName != null) {
					if (data != null) {
						if (data.getData() != null) {
							String filePath = data.getData().getPath();

							// A file that cannot be decoded is skipped; the cleanup below still
							// deletes it if it exists.
							Bitmap bitmap = BitmapFactory.decodeFile(filePath);
							
							if (bitmap != null) {
								// The decoded bitmap is in memory, so the crop file is deleted and
								// its path reused for the scaled PNG.
								File f = new File(filePath);
								f.delete();
								
								try {
									String fileName = new File(filePath).getName();
									
									// Store the cover at half of the cropped size
									int w = bitmap.getWidth();
									int h = bitmap.getHeight();
									// Example: a 600 by 800 crop is written as 300 by 400 (integer
									// halves).
									Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w / 2, h / 2, true);
									PngEncoder.saveBitmap(filePath, scaledBitmap);
									
									// createScaledBitmap may return its source when the size is
									// unchanged; this check keeps the same bitmap from being
									// recycled twice.
									if (!bitmap.equals(scaledBitmap)) {
										scaledBitmap.recycle();	
									}
									
									bitmap.recycle();
									
									// The cover keeps the temp file's name inside the note's
									// folder for the current list mode.
									String target = NoteUtils.getNoteFilePath(getActivity(), listMode, coverNoteName);
									StorageManager.copyFile(filePath, target + File.separator + fileName);
									// The result comes after onStart's refresh, so the list is
									// refreshed again to show the new cover on the same note.
									pagerAdapter.refreshDataList();
									
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									showCoverSaveError(bitmap);
								} catch (IOException e) {
									e.printStackTrace();
									showCoverSaveError(bitmap);
								}
							}
							
							// The temp file is deleted after the copy, and coverNoteName is
							// cleared only if that file still existed.
							if (StorageManager.fileExists(filePath)) {
								File f = new File(filePath);
								f.delete();
								coverNoteName = null;
							}
						}
					}
				}
			}
			break;
			
		}
    	
    	
    }
    
    /**
     * Opens a note with a zoom. The fake cover starts at the tapped view's size and screen centre,
     * then moves and grows to its own layout, while the pager fades out. OpenNoteAnimationListener
     * receives the note name and index.
     */
    void startActivityWithAnimation(final View v, final String noteName, final int index) {
    	Log.d("NoteListFragment", "StartActivityWithAnimation, note name : " + noteName);
    	
    	int[] location = new int[2];
    	final int w = v.getWidth();
    	final int h = v.getHeight();
    	
    	v.getLocationOnScreen(location);
    	
    	
    	final ImageView imageView = (ImageView)v;
    	
    	// The fake menu image is hidden for this transition; onResume hides the whole fake layer
    	// later.
    	fakeMenuImage.setVisibility(View.GONE);
    	
    	fakeLayout.setVisibility(View.VISIBLE);

        fakeViewImage.setImageDrawable(imageView.getDrawable());

		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new DecelerateInterpolator(2.3f));
        animSet.setAnimationListener(new OpenNoteAnimationListener(this, imageView, noteName, index));

        // Grow the cover from the size of the tapped view to full size
        ScaleAnimation scale = new ScaleAnimation((float)w / fakeViewImage.getWidth(), 1.0f, (float)h / fakeViewImage.getHeight(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        
        scale.setDuration(longAnimDuration);
        animSet.addAnimation(scale);
        
        
        // Start offset that lines up the two centres. Example: view at x 100, width 200, fake
        // width 600, left margin 40 gives 100 + 100 - 300 - 40 = -140.
        float translateX = location[0] + w / 2.0f - fakeViewImage.getWidth() / 2.0f - coverLeftMargin;
        float translateY = location[1] + h / 2.0f - fakeViewImage.getHeight() / 2.0f - coverTopMargin;
        
        Animation anim = new TranslateAnimation(translateX, 0, translateY, 0);
        anim.setDuration(longAnimDuration);
        animSet.addAnimation(anim);

        // The pager fades over shortAnimDuration (500 ms) while the cover runs longAnimDuration
        // (700 ms); FadeOutAnimationListener gets the fade's events.
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(shortAnimDuration);
        alpha.setAnimationListener(new FadeOutAnimationListener(this));
        
        fakeViewImage.startAnimation(animSet);
        viewPager.startAnimation(alpha);
        
        // Posted 200 ms after both animations start.
        handler.sendEmptyMessageDelayed(98, 200);
    }
    
    /**
     * Recycles the bitmap only if the try block did not already do so, then shows a generic error
     * toast.
     */
    private void showCoverSaveError(Bitmap bitmap) {
    	if (!bitmap.isRecycled()) {
    		bitmap.recycle();
    	}
    	Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
    }
    
    /**
     * The result returns to onActivityResult under request code 97.
     */
    final void pickImage() {
    	Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("vnd.android.cursor.dir/image");
		startActivityForResult(i, 97);
    }
    
    /**
     * The camera writes into a URI from NoteUtils; if none can be made, no camera is launched.
     */
    final void captureImage() {
		cameraImageUri = NoteUtils.createImageUri(getActivity(), 0);
		
		if (cameraImageUri != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, requestCamera);
		}
		
    }
    
    
    /**
     * Opens CropActivity on the image, with the current pager note's name and "date / page count"
     * text as the crop overlay.
     */
    private void cropCoverImage(Uri originalUri) {
    	if (originalUri == null) {
    		Log.e("NoteListFragment", "originalUri is null");
    		return;
    	}
    	
    	// The current pager page is taken as the note being edited.
    	int position = viewPager.getCurrentItem();
    	
    	CoverData data = pagerAdapter.getItem(position);
    	
        Date date = new Date(data.time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");

        String dateString = format.format(date);
        
        int cnt = data.pageCount;
        String pageCnt = String.format(getActivity().getResources().getQuantityString(R.plurals.note_setting_page_cnt, cnt), cnt);
		
        dateString = dateString + " / " + pageCnt;
    	
    	
		Log.i("NoteListFragment", "[c] GetCropImage:" + data.name + "," + dateString);

		// Created with a different argument than the camera URI; the requestCrop branch reads the
		// crop's path from the result intent.
		Uri outputUri = NoteUtils.createImageUri(getActivity(), 1);
		
		
		Intent gotoCropIntent = new Intent(getActivity(), CropActivity.class);
		
		gotoCropIntent.setDataAndType(originalUri, "image/*");
		gotoCropIntent.putExtra("output", outputUri);
		gotoCropIntent.putExtra("static-rect", true);
		gotoCropIntent.putExtra("static-title", data.name);
		gotoCropIntent.putExtra("static-info", dateString);
		// Output size comes from dimension resources, so the crop result has the cover aspect
		// ratio before it is halved.
		gotoCropIntent.putExtra("outputX", (int)getResources().getDimension(R.dimen.crop_note_cover_width));
		gotoCropIntent.putExtra("outputY", (int)getResources().getDimension(R.dimen.crop_note_cover_height));
		gotoCropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		gotoCropIntent.putExtra("scale", true);
		gotoCropIntent.putExtra("title", getResources().getString(R.string.cover_image_preview));
		startActivityForResult(gotoCropIntent, requestCrop);
    }
    
    /**
     * Changes visibility only when it differs, and does nothing before the button exists.
     */
    public void setSideMenuVisible(boolean show) {
    	if (show) {
    		if (sideMenuButton != null && sideMenuButton.getVisibility() != View.VISIBLE) {
    			sideMenuButton.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (sideMenuButton != null && sideMenuButton.getVisibility() != View.GONE) {
    			sideMenuButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Any dialog already showing is dismissed first, so at most one setting dialog exists; onPause
     * dismisses it as well.
     */
    void showNoteSettingMenu(NoteInfo noteInfo, final int position) {
    	if (settingDialog != null && settingDialog.isShowing()) {
    		settingDialog.dismiss();
		}
		settingDialog = null;
		
		settingDialog = new ListDialog(getActivity());
    	settingDialog.setTitle(getResources().getString(R.string.note_setting_menu_title));
    	settingDialog.setButtonText(getResources().getString(R.string.cancel));
    	settingDialog.setButtonListener(new DialogDismissListener(this));
    	
    	// Download mode uses its own item array, so its menu entries differ from other modes.
    	int id = listMode == listModeDownload ? R.array.download_note_setting : R.array.note_setting;
    	
		settingDialog.setItemList(id, new NoteMenuItemListener(this, noteInfo, position));
    	
    	
    	settingDialog.show();		
    }
    
    /**
     * Starts with the current name filled in; RenameDialogListener gets the old name and position
     * to apply the change.
     */
    void showRenameDialog(final String noteName, final int position) {
    	EditTextDialog dialog = new EditTextDialog(getActivity());
    	dialog.setDialogTitle(getResources().getString(R.string.note_setting_change_title));
    	dialog.setTextSizeLimit(inputMaxLength);
    	dialog.setEditText(noteName);
    	dialog.setPositiveText(getResources().getString(R.string.ok));
    	dialog.setNegativeText(getResources().getString(R.string.cancel));
    	dialog.setEditButtonListener(new RenameDialogListener(this, noteName, dialog, position));
    	dialog.show();
    }
    
    /**
     * DeleteNoteConfirmListener and SaveThumbnailConfirmListener act on the choice; this method
     * only builds and shows the dialog.
     */
    void showSaveThumbnailDialog(NoteInfo noteInfo) {
    	ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);
    	dialog.setDialogTitle(getResources().getString(R.string.note_setting_save));
    	dialog.setMessage(getResources().getString(R.string.note_save_thumbnail_message));
    	dialog.setPositiveText(getResources().getString(R.string.ok));
    	dialog.setNegativeText(getResources().getString(R.string.cancel));
		dialog.setButtonListener(new SaveThumbnailConfirmListener(this, noteInfo, dialog));
		dialog.show();
    }
    
    final void showDeleteDialog(final String noteName, final int position) {
    	ConfirmDialog dialog = new ConfirmDialog(getActivity(), 2);
    	dialog.setDialogTitle(getResources().getString(R.string.note_delete));
    	dialog.setMessage(getResources().getString(R.string.note_setting_delete_message));
    	dialog.setPositiveText(getResources().getString(R.string.ok));
    	dialog.setNegativeText(getResources().getString(R.string.cancel));
		dialog.setButtonListener(new DeleteNoteConfirmListener(this, noteName, position, dialog));
		dialog.show();
    }
    
    /**
     * Copies a note's page thumbnails to a new public folder as numbered PNGs and tells the media
     * scanner about each copy.
     */
    void saveThumbnailsToFolder(NoteInfo noteInfo) {
    	Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        
        // A yyMMddHHmmss suffix gives each export its own folder, unless two run in the same
        // second.
        String tempNoteName = noteInfo.noteName + "_" + format.format(date);
        String newNoteDir = NoteUtils.getPublicPensoulDir() + "/Note" + File.separator + tempNoteName;
        
        String noteDir = NoteUtils.getNoteFilePath(getActivity(), listMode, noteInfo.noteName) + "/thumbnail";
        
        File dirFile = new File(noteDir);
        
        // listFiles returns null when the folder is missing or unreadable; then nothing is created
        // and no toast is shown.
        File[] files = dirFile.listFiles();
        
        if (files != null) {
        	
        	int pageNo = 1;
        	
        	new File(newNoteDir).mkdirs();
        	
        	// Sorting by name fixes the page order used for numbering.
        	Arrays.sort(files);
        	
        	for (File f : files) {
        		String name = f.getName();
        		
        		// Page numbers follow the files sorted by name. Names come out as "Trip_P01.png"
        		// to "Trip_P09.png", then "Trip_P10.png".
        		if (name.contains("page_thumbnail.png")) {
        			String addNum = "_P0";
        			if (pageNo >= 10) {
        				addNum = "_P";
        			}
        			
        			String target = newNoteDir + File.separator + noteInfo.noteName + addNum + pageNo + ".png";
        			try {
						StorageManager.copyFile(f.getAbsolutePath(), target);
        			} catch (IOException e) {
        				e.printStackTrace();
        				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
        				return;
        			}
        			
        			// Make the copied image visible in the gallery
        			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + target);
					mediaScanIntent.setData(contentUri);
					getActivity().sendBroadcast(mediaScanIntent);
        			
        			pageNo++;
        		}
        	}
        	
        	String msgString = getResources().getString(R.string.saved_in_folder);
        	// The message shows noteRootDir plus the folder name, not the full public path.
        	msgString = String.format(msgString, noteRootDir + tempNoteName);
        	Toast toast = Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG);
        	toast.show();
        }
    }
}
