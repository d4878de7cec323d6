/*
 * Dialog for choosing between pen and finger drawing mode and saving the choice. showModeDialog
 * sets the title, builds the SelectModeAdapter list and shows the dialog. The adapter marks the
 * current mode, row clicks update selectedMode, and saveSelectedMode writes it to shared
 * preferences. The OK button only calls the ActionCallback given to setButtonListener, so the
 * caller decides when to save.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.R;

public class SelectModeDialog extends Dialog implements 
												  android.view.View.OnClickListener,
												  AdapterView.OnItemClickListener{

	private final String tag = "SelectDrawingModeDialog";
	
  	private ListView listView;
	private TextView titleText;
	private SelectModeAdapter adapter; 
	
	private ActionCallback listener;
	Context context;
	private RelativeLayout buttonLayout;
	private Button oneButton;
	
	/**
	 * Row index of the chosen mode: 0 for pen, 1 for finger. It is set by the adapter when rows
	 * are first inflated and by onItemClick, and stays 0 until either runs.
	 */
	int selectedMode;
	
	public SelectModeDialog(Context context) {
		super(context);
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_radio_list);
		
		initViews();
		
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews() {
		Log.i(tag, "InitializeEditDialog");
		
		// Shows the one-button bar of the shared radio list layout.
		buttonLayout = (RelativeLayout) findViewById(R.id.dialog_one_button_layout);
		buttonLayout.setVisibility(RelativeLayout.VISIBLE);
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		oneButton = (Button) findViewById(R.id.dialog_one_button);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_one_button:			
			if (listener != null) {
				listener.onAction();
			}
			break;
		default:
			break;
		}
	}


	public void setTitle(String dialogTitle) {
		Log.i(tag, "SetTitle, title : " + dialogTitle);
		titleText.setText(dialogTitle);
	}
	
	
	/**
	 * optionEntries is a string array resource. Each call builds a new adapter, whose newly
	 * inflated rows mark the saved mode again.
	 */
	public void setModeList(int optionEntries) {
		
		adapter = new SelectModeAdapter(this, this.context, optionEntries);
		this.listView = (ListView)findViewById(R.id.dialog_Radio_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	
	public void setButtonText(String buttonTitle) {		
		oneButton.setText(buttonTitle);
	}
	
    public void setButtonListener(final ActionCallback listener) {
    	Log.i(tag, "SetOneButtonListener");
    	this.listener = listener;
    	oneButton.setOnClickListener(this);
    }
	

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			Log.i(tag, "onItemClick()");
			
		    // Only rows on screen are visited; child index i is offset by the first visible
		    // position so that it matches the adapter position.
		    int n=av.getChildCount();
		    int first=av.getFirstVisiblePosition();
		    for (int i=0;i<n;i++) {
		    	// Example: with the first visible row at 0, a click on row 1 checks child 1,
		    	// clears child 0 and sets selectedMode to 1.
		    	ItemViewHolder holder= (ItemViewHolder) av.getChildAt(i).getTag();
		    	if (first + i == position) { // 선택한 라디오버튼만 on하고 나머지는 off
		    		holder.radioButton.setChecked(true);
		    		selectedMode = position;
		    	} else {
		    		holder.radioButton.setChecked(false);
		    	}
		    }
		}
		
		/**
		 * setModeList runs before show so that the list has its adapter. The OK button responds
		 * only if the caller has also called setButtonListener.
		 */
		public void showModeDialog() {
			Log.i(tag, "ShowSelectTouchModeDialog()");

			setTitle(context.getResources().getString(R.string.setting_select_mode));
			setModeList(R.array.select_touch_mode);
			setButtonText(context.getResources().getString(R.string.ok));
			
			show();
		}
		
		private int getSelectedMode() {
			return selectedMode;
		}
		
		/**
		 * Needs setModeList or showModeDialog to have run first, since adapter is null before
		 * then.
		 */
		public void refreshList() {
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Writes true for pen (0) or false for finger (1) under selected_drawing_mode; any other
		 * value writes nothing. commit saves synchronously, and the result is whatever
		 * NoteUtils.isPenDrawingMode reports afterwards.
		 */
		public boolean saveSelectedMode() {
			SharedPreferences.Editor editor = this.context
					.getSharedPreferences("etc_setting_preference", 0).edit();
			
			if (getSelectedMode() == 0) { // PEN 모드 선택
				editor.putBoolean("selected_drawing_mode", true);
			} else if (getSelectedMode() == 1) { // 손가락 모드 선택
				editor.putBoolean("selected_drawing_mode", false);
			}
			editor.commit();
			
			return NoteUtils.isPenDrawingMode(this.context);	
		}
   
}
