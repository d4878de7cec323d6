/*
 * Dialog with a title, a list and one button that shows the entries of a string array resource.
 * setItemList builds a TextListAdapter, which reports label clicks to the ItemClickListener.
 * setButtonListener wires the button to a ButtonClickListener. Until each of these is called, the
 * list is empty and the button does nothing.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.torlelix.note.R;

public class ListDialog extends Dialog implements 
												  android.view.View.OnClickListener {

	private final String tag = "ListDailog";
	
  	private ListView listView;
	private TextView titleText;
	private TextListAdapter adapter; 
	
	/**
	 * Package-private so that TextListAdapter can call it when a row label is clicked.
	 */
	ItemClickListener listener;
	Context context;
	
	private Button oneButton;
	private ButtonClickListener oneButtonListener;
	
	public ListDialog(Context context) {
		super(context);
		this.context = context;
		
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_list);
		
		initViews();
		
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews() {
		Log.i(tag, "InitializeEditDialog");
		
		titleText = (TextView)findViewById(R.id.dialog_title_text);
		oneButton = (Button) findViewById(R.id.dialog_one_button);
	}

	/**
	 * entryID is a string array resource. Each call replaces both the adapter and the listener.
	 */
	public void setItemList(int entryID, ItemClickListener listener) {
		this.listener = listener;
		adapter = new TextListAdapter(this, this.context, entryID);

		this.listView = (ListView)findViewById(R.id.dialog_list_view);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View view) {
		// Dispatched by view id, so only the one button registered in setButtonListener acts here.
		switch (view.getId()) {
		case R.id.dialog_one_button:
			if (this.oneButtonListener != null) {
				this.oneButtonListener.onButtonClick();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Overloads Dialog.setTitle(CharSequence). The title goes into the layout's own text view
	 * because the window title is turned off.
	 */
	public void setTitle(String dialogTitle) {
		Log.i(tag, "SetTitle, title : " + dialogTitle);
		titleText.setText(dialogTitle);
	}
	
	public void setButtonText(String buttonTitle) {
		oneButton.setText(buttonTitle);
	}
	
    public void setButtonListener(final ButtonClickListener listener) {
    	Log.i(tag, "SetOneButtonListener");
    	this.oneButtonListener = listener;
    	oneButton.setOnClickListener(this);
    }

}
