/*
 * Lays adapter views end to end and scrolls them sideways, keeping as children only the views that
 * cover the visible width. nextX is the scroll wanted and currentX the scroll last laid out. Each
 * onLayout takes their difference, drops children that would leave the view, adds adapter views at
 * either end until the width is covered, and places the children from displayOffset. A fling runs
 * the scroller, whose position becomes nextX on each layout, and maxX is learned when the last
 * adapter view is added.
 */
package net.torlelix.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A strip of adapter views laid side by side, scrolled and flung sideways. Only the views in sight
 * are children: leftViewIndex is the adapter position just left of the first child.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter adapter;
	boolean dataChanged = false;
	int nextX;
	/**
	 * Children cover adapter positions leftViewIndex + 1 up to rightViewIndex - 1.
	 */
	int leftViewIndex = -1;
	OnItemClickListener onItemClickListener;
	OnItemSelectedListener onItemSelectedListener;
	OnItemLongClickListener onItemLongClickListener;

	private int rightViewIndex = 0;
	private int currentX;
	/**
	 * Unbounded until the last adapter view has been added.
	 */
	private int maxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child within the view, zero or negative.
	 */
	private int displayOffset = 0;
	private int pendingSelection = -1;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final HorizontalListViewDataObserver observer = new HorizontalListViewDataObserver(this);

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new HorizontalListViewGestureListener(this));
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		adapter.registerDataSetObserver(observer);
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the view at this position is the first one in sight, once views are laid out. */
	@Override
	public void setSelection(int position) {
		// Without children there is no width to scroll by, so the position waits for the next
		// layout.
		if (getChildCount() == 0) {
			pendingSelection = position;
			return;
		}
		int width = getChildAt(0).getWidth();
		synchronized (this) {
			scroller.forceFinished(true);
			// Takes the first child's width as every item's width: position 3 with 200-pixel views
			// scrolls to 600, capped by maxX.
			nextX = Math.min(position * width, maxX);
		}
		requestLayout();
	}

	synchronized void reset() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null)
			return;

		// After a data change every child is rebuilt, but the old scroll is kept as the target.
		if (dataChanged) {
			int oldX = currentX;
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset())
			nextX = scroller.getCurrX();
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}

		// Negative when scrolling forward. With 200-pixel views in a 480-pixel width and a move
		// from 0 to 150, dx is -150, a fourth view is added and the children are placed at -150,
		// 50, 250 and 450.
		int dx = currentX - nextX;
		removeHiddenViews(dx);
		fillList(dx);
		positionViews(dx);
		currentX = nextX;

		// A selection asked for before any child existed is applied once children are in place.
		if (pendingSelection >= 0 && getChildCount() > 0) {
			int position = pendingSelection;
			pendingSelection = -1;
			setSelection(position);
		}
		// While the scroller runs, another layout pass is queued through LayoutRequestRunnable.
		if (!scroller.isFinished())
			post(new LayoutRequestRunnable(this));
	}

	private void fillList(int dx) {
		int edge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, null, this);
			addAndMeasure(child, -1);
			edge += child.getMeasuredWidth();
			// With five 200-pixel views in a 480-pixel width from scroll 0, the last view ends at
			// 1000, so maxX is 520.
			if (rightViewIndex == adapter.getCount() - 1)
				maxX = Math.max(0, currentX + edge - getWidth());
			rightViewIndex++;
		}

		edge = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
		// Each view added on the left moves displayOffset left by its width, so placement still
		// starts at the first child.
		while (edge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, null, this);
			addAndMeasure(child, 0);
			edge -= child.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeHiddenViews(int dx) {
		View child = getChildAt(0);
		// Each child dropped from the left moves displayOffset right by its width so the rest keep
		// their place.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionViews(int dx) {
		if (getChildCount() == 0)
			return;
		displayOffset += dx;
		int left = displayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	private void addAndMeasure(View child, int index) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, params, true);
		// A child is measured at most the list's size; one without layout params wraps its width
		// and fills the height.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even one a child has handled.
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	boolean handleDown(MotionEvent e) {
		scroller.forceFinished(true);
		return true;
	}

	boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized (this) {
			// The velocity is negated because a leftward fling, negative in x, has to increase the
			// scroll; the fling stays between 0 and maxX.
			scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();
		return true;
	}
}
