/*
 * A dialog without a window title that shows a title, a message and one or two buttons; the
 * constructor's button count picks the layout. Button clicks return to the dialog itself, which
 * forwards them to a ConfirmClickListener set later. Until a listener is set, clicks do nothing.
 * Touching outside does not close the dialog, and a click does not close it either, so each
 * listener must call dismiss itself.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torlelix.note.R;

public class ConfirmDialog extends Dialog implements android.view.View.OnClickListener
{
	private final String tag = "ConfirmDialog";
	
	// view
	private TextView titleText;
	private TextView messageText;
	private Button positiveButton;
	private Button negativeButton;
	private RelativeLayout buttonLayout;
	
	private ConfirmClickListener listener;
	
	// context
	private Context context;
	
	/**
	 * A buttonsize of 1 shows the one-button layout and 2 shows the two-button layout. Any other
	 * value shows neither layout and leaves both button fields null.
	 */
	public ConfirmDialog(Context context, int buttonsize)
	{
		super(context);
		this.context = context;
		
		// This must be requested before setContentView, because the platform refuses window
		// feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		
		initViews(buttonsize);
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews(int buttonsize)
	{
		Log.i(tag, "InitializeEditDialog");
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		messageText = (TextView) findViewById(R.id.dialog_message);
		
		// one button
		if (buttonsize == 1)
		{
			buttonLayout = (RelativeLayout) findViewById(R.id.layout_one_button);
			buttonLayout.setVisibility(View.VISIBLE);
			// The single button counts as positive, since onClick maps its id to onPositive.
			// negativeButton stays null in this form, so setNegativeText needs the two-button
			// layout.
			positiveButton = (Button) findViewById(R.id.dialog_one_button);
			positiveButton.setOnClickListener(this);
		}
		// two buttons
		else if (buttonsize == 2)
		{
			buttonLayout = (RelativeLayout) findViewById(R.id.layout_two_button);
			buttonLayout.setVisibility(View.VISIBLE);
			negativeButton = (Button) findViewById(R.id.dialog_negative);
			negativeButton.setOnClickListener(this);
			
			positiveButton = (Button) findViewById(R.id.dialog_positive);
			positiveButton.setOnClickListener(this);
		}
	}
	
	public void setDialogTitle(String title)
	{
		Log.i(tag, "SetTitle, title : " + title);
		titleText.setText(title);
	}
	
	public void setButtonListener(ConfirmClickListener listener)
	{
		Log.i(tag, "SetConfirmButtonListener()");
		this.listener = listener;
	}
	
	public void setMessage(String message)
	{
		Log.i(tag, "SetMessage, message : " + message);
		messageText.setText(message);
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
			case R.id.dialog_one_button:
			{
				if (this.listener != null)
					this.listener.onPositive();

				break;
			}
			case R.id.dialog_negative:
			{
				if (this.listener != null)
					this.listener.onNegative();

				break;
			}
		}
	}

}
