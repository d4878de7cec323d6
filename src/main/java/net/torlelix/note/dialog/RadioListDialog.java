/*
 * Radio button list dialog, filled from a string array resource, with positive and negative
 * buttons. setConfirmListener must be called before the list shows anything. It attaches the
 * RadioListAdapter and routes both buttons and row clicks here. A row click records the choice in
 * selectedValue, which the adapter reads when drawing rows and callers read through
 * getSelectedValue.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.note.R;

public class RadioListDialog extends Dialog implements 
												  android.view.View.OnClickListener,
												  AdapterView.OnItemClickListener{

	private final String tag = "RadioListDialog";
	
  	private ListView listView;
	private TextView titleText;
	private RadioListAdapter adapter; 
	
	private RadioListListener listener;
	Context context;
	private RelativeLayout buttonLayout;
	private Button positiveButton;
	private Button negativeButton;
	/**
	 * 1-based number of the chosen row, held as a float; it starts at the first row.
	 */
	private float selectedValue = 1.0f;
	
	public RadioListDialog(Context context) {
		super(context);
		this.context = context;
		
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_radio_list);
		
		initViews();
		
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews() {
		Log.i(tag, "InitializeEditDialog");
		
		buttonLayout = (RelativeLayout) findViewById(R.id.dialog_two_button_layout);
		// Shows the two-button bar. SelectModeDialog uses the same layout with its one-button bar
		// instead.
		buttonLayout.setVisibility(RelativeLayout.VISIBLE);
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		positiveButton = (Button) findViewById(R.id.dialog_positive);
		negativeButton = (Button) findViewById(R.id.dialog_negative);
	}

	@Override
	public void onClick(View view) {
		// Neither button closes the dialog here; that is left to the listener.
		switch (view.getId()) {
		case R.id.dialog_negative:			
			if (listener != null) {
				listener.onNegative();
			}
			break;
		case R.id.dialog_positive: 
			if (listener != null) {
				listener.onPositive();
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
	 * optionEntries is a string array resource. Each call builds a new adapter, binds both buttons
	 * again and replaces the listener.
	 */
	public void setConfirmListener(int optionEntries, RadioListListener listener) {
		Log.i(tag, "SetConfirmButtonListener()");
		this.listener = listener;
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		adapter = new RadioListAdapter(this, this.context, optionEntries);
		this.listView = (ListView)findViewById(R.id.dialog_Radio_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	
	public void setPositiveText(String buttonTitle) {		
		positiveButton.setText(buttonTitle);
	}
	
	public void setNegativeText(String buttonTitle) {		
		negativeButton.setText(buttonTitle);
	}
	
	public float getSelectedValue() {
		return this.selectedValue;
	}

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			Log.i(tag, "onItemClick()");
			
		    // Only rows on screen are visited; child index i is offset by the first visible
		    // position so that it matches the adapter position.
		    int n=av.getChildCount();
		    int first=av.getFirstVisiblePosition();
		    // Example: with the first visible row at position 4, a click on position 6 checks
		    // child 2, clears the others and sets the value to 7.0.
		    for (int i=0;i<n;i++) {
		    	// Each row view carries the RadioItemHolder tag set in the adapter's getView.
		    	RadioItemHolder holder= (RadioItemHolder) av.getChildAt(i).getTag();
		    	if (first + i == position) { // 선택한 라디오버튼만 on하고 나머지는 off
		    		holder.radioButton.setChecked(true);
					selectedValue = (float) (position+1);
		    	} else {
		    		holder.radioButton.setChecked(false);
		    	}
		    }
		}
   
}
