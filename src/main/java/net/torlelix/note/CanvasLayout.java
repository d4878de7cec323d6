package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of the canvas. ToolbarLayoutListener moves it below a tool bar that covers it, and
 * from then on it is not placed above the tool bar's bottom.
 */
public class CanvasLayout extends FrameLayout {

	private float topLimit;

	public CanvasLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	int getMaxBottom() {
		return getBottom();
	}

	void setTopLimit(float limit) {
		topLimit = limit;
	}

	@Override
	public void setY(float y) {
		super.setY(Math.max(y, topLimit));
	}
}
