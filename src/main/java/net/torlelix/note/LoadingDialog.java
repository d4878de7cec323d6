/*
 * Shows a borderless, transparent, non-cancelable dialog holding only a spinning ProgressBar at
 * its natural size. It blocks input while work runs.
 */
package net.torlelix.note;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 진행중을 표시해주는 Mask Dialog.<br>
 * 
 */
public class LoadingDialog extends Dialog {
	/**
	 * Constructor.
	 * 
	 * @param context The context in which the dialog should run
	 */
	public LoadingDialog(Context context) {
		super(context);
		
		// The title feature must be requested before setContentView, which comes below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ProgressBar progressBar = new ProgressBar(context);
		setContentView(progressBar, params);
		
		setCancelable(false);
	}

	@Override
	public void onBackPressed() {
		// Because the dialog is not cancelable, the base call does not cancel it; the explicit
		// dismiss still closes it on back, without a cancel event.
		super.onBackPressed();
		if(isShowing())
		{
			dismiss();
		}
	}
}
