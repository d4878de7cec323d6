package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The top bar of the settings, info, web and upload screens: a left button (1 menu, 2 back,
 * 3 close), the title and a right button (0 none, 1 refresh, 2 upload). The left button calls
 * the listener's onLeftButtonClick with its type, the right one onRightButtonClick with its type.
 */
public class ActionBarLayout extends RelativeLayout implements View.OnClickListener {
	private ActionBarListener listener;
	private int leftType;
	private int rightType;
	private final Button leftButton;
	private final Button rightButton;
	private final TextView titleText;

	public ActionBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_action_bar, this, true);
		leftButton = (Button) findViewById(R.id.btn_action_bar_left);
		rightButton = (Button) findViewById(R.id.btn_action_bar_right);
		titleText = (TextView) findViewById(R.id.tv_action_bar_title);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	public void setListener(ActionBarListener aListener) {
		listener = aListener;
	}

	public void setActionBarListener(ActionBarListener aListener) {
		setListener(aListener);
	}

	public void initActionBar(int left, String title, int right) {
		leftType = left;
		rightType = right;
		String[] leftTexts = getResources().getStringArray(R.array.action_bar_left);
		String[] rightTexts = getResources().getStringArray(R.array.action_bar_right);
		leftButton.setText(leftTexts[left]);
		rightButton.setText(rightTexts[right]);
		rightButton.setVisibility(right == 0 ? View.GONE : View.VISIBLE);
		titleText.setText(title);
	}

	public void setItems(int left, String title, int right) {
		initActionBar(left, title, right);
	}

	public void setActionBarState(int left, String title, int right) {
		initActionBar(left, title, right);
	}

	/** The page info of InfoWebActivity's document pages. */
	public void onPageInfo(int left, String title, int right) {
		initActionBar(left, title, right);
	}

	public int getActionBarState() {
		return leftType;
	}

	public void setActionButtonsEnabled(boolean left, boolean right) {
		leftButton.setEnabled(left);
		rightButton.setEnabled(right);
	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		if (v == leftButton)
			listener.onLeftButtonClick(leftType);
		else
			listener.onRightButtonClick(rightType);
	}
}
