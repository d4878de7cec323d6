package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The tool bar of the canvas (its first child) with the panels that open below it.
 */
public class ToolbarLayout extends LinearLayout {

	public ToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	android.view.View getToolbar() {
		return getChildAt(0);
	}
}
