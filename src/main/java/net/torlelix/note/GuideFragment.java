/*
 * Shows an onboarding pager built from a fixed table of image and text resources, with one
 * radio-button indicator per page and a start button that stays disabled until the last page is
 * selected. onCreateView builds guideItems and the indicators before giving the list to the pager
 * adapter, so the adapter, the indicator group and GuidePageListener all index the same list.
 * GuidePageListener and GuideStartClickListener reach back into the package-private fields
 * startButton, guideItems, createNoteMode and createNoteTask. onDestroy stops an unfinished
 * note-creation task and drops the page list.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import net.torlelix.ui.FXProgressCircle;

public class GuideFragment extends Fragment {
	
	static final String TAG = GuideFragment.class.getSimpleName();
	
	Button startButton;
	FXProgressCircle progressCircle;
	private RadioGroup indicatorGroup;
	
	FXViewPager pager;
	private GuideAppPagerAdapter adapter;
	
	CreateNoteAnimationTask createNoteTask;

	ArrayList<GuidePage> guideItems;

	private final String sampleNoteName = "Sample Note.pen";
	private final int NO_TEXT_RES = -1;
	private final int IMAGE_INDEX = 0;
	private final int TITLE_INDEX = 1;
	private final int DETAIL_INDEX = 2;
	/**
	 * Each row is {image, title, detail}; a NO_TEXT_RES title makes the row an image-only tutorial
	 * page. Row order is page order, though initGuideItems may skip a row.
	 */
	private final int[][] guideTable = {
			{R.drawable.tutorial_01, NO_TEXT_RES, NO_TEXT_RES},
			{R.drawable.tutorial_02, NO_TEXT_RES, NO_TEXT_RES},
			{R.drawable.tutorial_03, NO_TEXT_RES, NO_TEXT_RES},
			{R.drawable.tutorial_04, NO_TEXT_RES, NO_TEXT_RES},
			{R.drawable.guide_01, R.string.guide_community_title, R.string.guide_community_details},
			{R.drawable.guide_02, R.string.guide_function_title, R.string.guide_function_details},
			{R.drawable.guide_03, R.string.guide_colorpicker_title, R.string.guide_colorpicker_details},
			{R.drawable.guide_04, R.string.guide_toolbox_title, R.string.guide_toolbox_details},
			{R.drawable.guide_05, R.string.guide_new_brush_title, R.string.guide_new_brush_details},
	};
	/**
	 * When true, the start button runs CreateNoteAnimationTask instead of switching to the note
	 * list; the no-argument constructor leaves it false.
	 */
	boolean createNoteMode;
	
	public GuideFragment() {
		super();
		this.createNoteMode = false;
	}
	
	public GuideFragment(boolean createNoteMode) {
		super();
		this.createNoteMode = createNoteMode;
	}
	
	public static String getClassName() {
		return GuideFragment.class.getSimpleName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "[c] onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_guide_app, container, false);
		
		startButton = (Button) rootView.findViewById(R.id.start_btn);
		// Only GuidePageListener enables it, when the last page is selected.
		startButton.setEnabled(false);
		
		startButton.setOnClickListener(new GuideStartClickListener(this));
		
		indicatorGroup = (RadioGroup)rootView.findViewById(R.id.radio_group_page_count);
		pager = (FXViewPager) rootView.findViewById(R.id.guide_view_pager);
		
		// Needs indicatorGroup assigned first, and must run before selectIndicator and the
		// adapter, which both rely on the list and radio buttons it builds.
		initGuideItems();
		// The page listener is attached further down, so the first indicator is checked here
		// directly.
		selectIndicator(0);
		
		adapter = new GuideAppPagerAdapter(getActivity(), guideItems);
		pager.setAdapter(adapter);
		pager.setClipToPadding(false);
		pager.setAlphaAnimation(true);

		pager.setOnPageChangeListener(new GuidePageListener(this));

		progressCircle = (FXProgressCircle) rootView.findViewById(R.id.circle_progress);
		progressCircle.setTrackColor(NoteUtils.overlayColor);
		progressCircle.setProgressColor(NoteUtils.accentColor);
		progressCircle.setProgressWidth((int)getResources().getDimension(R.dimen.progress_circle_rim_width));
		progressCircle.setBackgroundWidth((int)getResources().getDimension(R.dimen.progress_circle_rim_width));
		progressCircle.setVisibility(View.GONE);

		return rootView;
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "[c] onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "[c] onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "[c] onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "[c] onDestroy");
		// Only a task that exists and has not finished is stopped.
		if(createNoteTask!=null && createNoteTask.getStatus() != AsyncTask.Status.FINISHED)
			createNoteTask.stopTask();
		if (this.guideItems != null) {
            this.guideItems.clear();
            this.guideItems = null;
        }
		super.onDestroy();
	}
	
	/**
	 * Positions below zero or at or past the number of radio buttons are ignored.
	 */
	final void selectIndicator(int position) {
		if(position >=0) {
			if(position < indicatorGroup.getChildCount() ) {				
				int childId = indicatorGroup.getChildAt(position).getId();
				if(indicatorGroup != null && childId != View.NO_ID)
					indicatorGroup.check(childId);
			}
		}
	}
	
	private void initGuideItems() {
		Log.d(TAG, "InitializeGuideResource()+");
		
		// Discards any earlier list so a rebuild starts from the table instead of appending to old
		// pages.
		if(guideItems != null) {
			guideItems.clear();
			guideItems = null;
		}
		
		guideItems = new ArrayList<GuidePage>();

		for(int i = 0; i < guideTable.length; i++) {
			GuidePage item = new GuidePage(this);
			// For tutorial rows the detail column is NO_TEXT_RES as well, and it is copied
			// unchanged.
			if(guideTable[i][TITLE_INDEX] == NO_TEXT_RES){
				item.isTutorial = true;
			}else {
				item.isTutorial = false;
			}
			item.imageResId = guideTable[i][IMAGE_INDEX];
			item.titleResId = guideTable[i][TITLE_INDEX];
			item.detailResId = guideTable[i][DETAIL_INDEX];
			
			// Drops the toolbox page when isTabletSized is false, so such a device shows 8 of the
			// 9 rows and the last-page check in GuidePageListener shifts with it.
			if (item.titleResId == R.string.guide_toolbox_title && !NoteUtils.isTabletSized(getActivity())) {
				continue;
			}
			guideItems.add(item); 
		}

		// Removes indicators from an earlier build so their count matches guideItems.
		if(indicatorGroup != null && indicatorGroup.getChildCount() > 0) {
			indicatorGroup.removeAllViews();
		}

		// 라디오 버튼 레이아웃 초기화
		Resources res = getResources();
		int radioButtonWidth = res.getDimensionPixelSize(R.dimen.guide_radio_button_size);
		int radioButtonHeight = res.getDimensionPixelSize(R.dimen.guide_radio_button_size);
		int radioButtonMarginLeft = res.getDimensionPixelSize(R.dimen.guide_radio_button_margin_left);
		int radioButtonMarginRight = res.getDimensionPixelSize(R.dimen.guide_radio_button_margin_right);
		
		// One LayoutParams object is passed for every button, giving all of them the same size and
		// side margins.
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(radioButtonWidth, radioButtonHeight);
		params.leftMargin = radioButtonMarginLeft;
		params.rightMargin = radioButtonMarginRight;
		
		int guideItemCount = guideItems.size();
		for(int i=0; i<guideItemCount; i++) {
			RadioButton btn = new RadioButton(getActivity());
			btn.setButtonDrawable(R.drawable.btn_guide_page_count);
			// Indicators only display the position; pages change through the pager alone.
			btn.setClickable(false);
			btn.setFocusable(false);
			// Id equals page index, which lets selectIndicator map a position to a child id.
			btn.setId(i);
			indicatorGroup.addView(btn, params);
		}
	}
}
