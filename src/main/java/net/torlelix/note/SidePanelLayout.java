package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The page panel of the canvas, with the previous and next page buttons: the page button opens
 * and closes it, and a read-only note closes it.
 */
public class SidePanelLayout extends LinearLayout {

	public SidePanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setOpened(boolean opened) {
		setVisibility(opened ? VISIBLE : GONE);
	}
}
