/*
 * A progress dialog without a window title, holding a bar, a percent label, a circle spinner that
 * starts hidden, and one button. Most setters do not touch views. Instead they post messages to a
 * ProgressHandler, which updates the views on the thread that built the dialog. setProgress sets
 * the bar directly and updates the percent label through the handler. Turning on dot animation
 * starts a message that repeats itself, appending up to maxDots dots to baseText every dotDelay
 * milliseconds until it is turned off.
 */
package net.torlelix.note.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torlelix.note.R;

public class CustomProgressDialog extends Dialog implements android.view.View.OnClickListener
{
	private final String tag = "CustomProgressDialog";
	
	// view
	TextView titleText;
	TextView progressValueText;
	Button button;
	private ProgressBar progressBar;

	// progress circle bar
	ProgressBar circleProgressBar;
	
	private ProgressCancelListener listener;
	
	// data
	String baseText;
	private boolean dotsAnimated;
	private final String dotText = ".";
	/**
	 * These what codes must match the literal cases 100 to 105 that ProgressHandler switches on.
	 */
	private final int progressWhat = 100;
	private final int showCircleWhat = 101;
	private final int hideCircleWhat = 102;
	private final int enableButtonWhat = 103;
	private final int dotsWhat = 104;
	private final int resetTextWhat = 105;
	int maxDots;
	/**
	 * dotIndex is the dot count the animation starts from and wraps back to. With maxDots 3 and
	 * dotIndex 0, the title cycles through base, base plus one dot, base plus two dots, base plus
	 * three dots, then back to base.
	 */
	int dotIndex = 0;
	int dotDelay = 500;
	
	public CustomProgressDialog(Context context)
	{
		super(context);
		maxDots = 3;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom_progress);
		
		initViews();
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews()
	{
		Log.i(tag, "InitializeEditDialog");
		titleText = (TextView) findViewById(R.id.dialog_title_text);
		progressValueText = (TextView) findViewById(R.id.dialog_progressvalue_text);
		progressBar = (ProgressBar) findViewById(R.id.dialog_progressbar);
		circleProgressBar = (ProgressBar) findViewById(R.id.dialog_progressbar_circle);
		button = (Button) findViewById(R.id.dialog_one_button);
		button.setOnClickListener(this);
		circleProgressBar.setVisibility(View.GONE);
	}
	
	public void setBaseText(String text)
	{
		baseText = text;
		handler.sendEmptyMessage(resetTextWhat);
	}

	public void setDotsAnimated(boolean animate)
	{
		dotsAnimated = animate;

		if (dotsAnimated)
		{
			Message msg = Message.obtain();
			msg.what = dotsWhat;
			msg.arg1 = dotIndex;
			handler.sendMessage(msg);
		}
		else
		{
			// Each dots message schedules the next one, so removing the pending what-104 messages
			// ends the chain. The title keeps its last dotted text until setBaseText resets it.
			handler.removeMessages(dotsWhat);
		}
	}
	
	public void setCircleVisible(boolean visible)
	{
		handler.sendEmptyMessage(visible ? showCircleWhat : hideCircleWhat);
	}
	
	public void setButtonListener(ProgressCancelListener listener)
	{
		Log.i(tag, "SetButtonListener, two button");
		
		this.listener = listener;
		
		button.setOnClickListener(this);
	}
	
	public void setProgress(int progress)
	{
		progressBar.setProgress(progress);
		
		Message msg = Message.obtain();
		msg.what = progressWhat;
		msg.arg1 = progress;
		handler.sendMessage(msg);
	}

	public int getProgress()
	{
		return progressBar.getProgress();
	}
	
	public void setButtonText(String text)
	{
		button.setText(text);
	}
	
	public void setButtonEnabled(boolean flag)
	{
		Message msg = Message.obtain();
		msg.what = enableButtonWhat;
		msg.arg1 = flag ? 1 : 0;
		handler.sendMessage(msg);
	}
	
	public void showCircle()
	{
		handler.sendEmptyMessage(showCircleWhat);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dialog_one_button:
				if (this.listener != null)
					this.listener.onButtonClick();
		}
	}
	
	// Handler
	@SuppressLint("HandlerLeak")
	Handler handler = new ProgressHandler(this);
}
