/*
 * A dialog without a window title that holds a text field, a clear button, and positive and
 * negative buttons. An EditTextWatcher rechecks the text on every change and enables the positive
 * button only for non-empty text within the byte limit. A ForbiddenCharFilter drops inserted text
 * made only of certain special characters. No button reacts until setEditButtonListener wires the
 * clicks, and the clear button empties the field through that same click handler.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.torlelix.note.R;

public class EditTextDialog extends Dialog implements android.view.View.OnClickListener
{
	private final String tag = "ConfirmDialog";
	
	// view
	private TextView titleText;
	private EditText inputField;
	Button clearButton;
	private Button positiveButton;
	private Button negativeButton;
	
	private EditDialogListener listener;
	
	// context
	Context context;
	/**
	 * A value of -1 means no limit. The watcher compares this limit with the text's byte count in
	 * the platform default charset, not with its character count.
	 */
	int maxLength;
	
	public EditTextDialog(Context context)
	{
		super(context);
		
		this.maxLength = -1;
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edit_text);
		
		initViews();
		setCanceledOnTouchOutside(false);
	}
	
	public void setTextSizeLimit(int maxLength)
	{
		Log.d(tag, "SetTextSizeLimit()+ limit : " + maxLength);
		// Any negative value is stored as -1, the no-limit marker. The new limit applies from the
		// next text change; the current text is not rechecked.
		this.maxLength = maxLength < 0 ? -1 : maxLength;
	}
	
	private void initViews()
	{
		Log.i(tag, "InitializeEditDialog");
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		clearButton = (Button) findViewById(R.id.dialog_edit_image_btn);
		negativeButton = (Button) findViewById(R.id.dialog_negative);
		positiveButton = (Button) findViewById(R.id.dialog_positive);
		inputField = (EditText) findViewById(R.id.dialog_edit_text);
		
		inputField.addTextChangedListener(new EditTextWatcher(this));
		
		// reject input made only of forbidden special chars
		ForbiddenCharFilter filter = new ForbiddenCharFilter(this);
		inputField.setFilters(new InputFilter[] { filter });
	}
	
	void updatePositiveState(boolean enable)
	{
		if (enable)
		{
			positiveButton.setEnabled(true);
			positiveButton.setTextColor(context.getResources().getColor(R.color.color_dialog_edit_text));
		}
		else
		{
			positiveButton.setEnabled(false);
			positiveButton.setTextColor(context.getResources().getColor(R.color.color_dialog_edit_text_disable));
		}
	}	
	
	public void setEditText(String text)
	{
		Log.i(tag, "SetEditText, text : " + text);
		inputField.setText(text);
		// setText triggers the watcher, so the positive button's state follows the new text.
		// selectAll lets the user's next typing replace the whole text.
		inputField.selectAll();
	}
	
	public String getEditText()
	{
		Log.i(tag, "GetEditText");
		return inputField.getText().toString();
	}
	
	public void setDialogTitle(String title)
	{
		Log.i(tag, "SetTitle, title : " + title);
		titleText.setText(title);
	}
	
	public void setEditButtonListener(EditDialogListener listener)
	{
		Log.i(tag, "SetEditButtonListener()");
		this.listener = listener;
		
		// Click wiring happens here and not in initViews, so until this method is called no button
		// reacts, including the clear button.
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}
	
	public void setPositiveText(String text)
	{
		positiveButton.setText(text);
	}
	
	public void setNegativeText(String text)
	{
		negativeButton.setText(text);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dialog_positive:
				if (this.listener != null)
					this.listener.onPositive();
				
				break;
				
			case R.id.dialog_negative:
				if (this.listener != null)
					this.listener.onNegative();
				
				break;
				
			case R.id.dialog_edit_image_btn:
				inputField.setText("");
				break;
		}
	}
}
