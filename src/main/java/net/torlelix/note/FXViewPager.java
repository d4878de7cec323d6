/*
 * Shows adapter pages side by side, each laid at pageLeft(index), and pages between them by
 * scrolling the group itself. populate keeps ViewItem records only for pages within
 * offscreenPageLimit of currentItem, creating and destroying them through the adapter. Every
 * change of scroll position goes through pageScrolled, which reports to the page change listener
 * and fades children. setCurrentItem either jumps and settles at once or starts the scroller. A
 * drag's settle is stepped from computeScroll each frame, while a move begun by moveToPage with
 * animate sets pageMoving first, so its steps come from ScrollHandler and touch paging stays off
 * until the page settles.
 */
package net.torlelix.note;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Horizontal pager: one adapter page per child, paged by touch or by programmed moves, with the
 * side pages faded (PageTransitionType).
 */
public class FXViewPager extends ViewGroup implements OnAdapterChangeListener, Marker {

	static int[] LAYOUT_ATTRS = { android.R.attr.layout_gravity };

	/**
	 * The first sorts items after each populate; the second sorts drawingOrder after each layout.
	 */
	private static final OrderComparator orderComparator = new OrderComparator();
	private static final ViewLayoutComparator layoutComparator = new ViewLayoutComparator();

	PagerAdapter adapter;
	int currentItem;
	int scrollTarget;
	Scroller scroller;

	/**
	 * One record per live page, holding its adapter index, width weight and the adapter's object;
	 * a child is matched to its record through adapter.isViewFromObject, not by child index.
	 */
	private final ArrayList<ViewItem> items = new ArrayList<ViewItem>();
	private final ArrayList<View> drawingOrder = new ArrayList<View>();
	/**
	 * Registered on the current adapter by onAdapterChanged and moved over with each adapter swap.
	 */
	private final AdapterDataObserver observer = new AdapterDataObserver(this);
	private final ScrollHandler scrollHandler = new ScrollHandler(this);
	private final EndScrollRunnable endScrollRunnable = new EndScrollRunnable(this);
	private OnPageChangeListener pageChangeListener;
	private ActionCallback pageMoveCallback;
	private int pageMargin;
	/**
	 * Pages kept alive on each side of the current one; setOffscreenPageLimit never lets it go
	 * below 1. With 1 and currentItem 5 of 6 pages, pages 4 and 5 exist.
	 */
	private int offscreenPageLimit = 1;
	/**
	 * 0 is idle, 1 a drag under the finger, 2 a settle begun by setCurrentItem with smoothScroll;
	 * the listener is told only on a change.
	 */
	private int scrollState;
	private boolean pageMoving;
	private boolean touchEnabled = true;
	private boolean pagingEnabled = true;
	private boolean swipeEnabled = true;

	private PageTransitionType transitionType = PageTransitionType.None;
	private float minAlpha = 0.0f;
	private float maxAlpha = 1.0f;
	private int[] fadeViewIds;
	/**
	 * position is a page's offset from the scroll in page steps: 0 when it is the page in view, -1
	 * or 1 when it is one page away.
	 */
	private final PageTransformer fader = new PageTransformer() {
		@Override
		public void transformPage(View page, float position) {
			// Linear from maxAlpha at 0 to minAlpha at a distance of one page or more. With min
			// 0.2 and max 1, position 0.5 gives 1 - 0.8 times 0.5 = 0.6, and position -1.5 gives
			// 0.2.
			float alpha = maxAlpha - (maxAlpha - minAlpha) * Math.min(1.0f, Math.abs(position));
			if (transitionType == PageTransitionType.PagingAlpha) {
				page.setAlpha(alpha);
			} else if (transitionType == PageTransitionType.TextAlpha) {
				for (int id : fadeViewIds) {
					View v = page.findViewById(id);
					if (v != null)
						v.setAlpha(alpha);
				}
			}
		}
	};

	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private boolean dragging;
	private float downX;
	private float lastX;

	public FXViewPager(Context context) {
		this(context, null);
	}

	public FXViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new EaseOutInterpolator());
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		minFlingVelocity = conf.getScaledMinimumFlingVelocity();
		// Children are then drawn in the order getChildDrawingOrder gives from drawingOrder, not
		// in the order they were added.
		setChildrenDrawingOrderEnabled(true);
		ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate(this));
	}

	public void setAdapter(PagerAdapter newAdapter) {
		PagerAdapter oldAdapter = adapter;
		if (oldAdapter != null) {
			// Every live page of the old adapter is destroyed inside one startUpdate and
			// finishUpdate pair before the record list is cleared.
			oldAdapter.startUpdate(this);
			for (ViewItem item : items)
				oldAdapter.destroyItem(this, item.index, item.data);
			oldAdapter.finishUpdate(this);
			items.clear();
		}
		adapter = newAdapter;
		// The new adapter starts at page 0 and scroll 0; no page selected event is sent for this.
		currentItem = 0;
		scrollTo(0, 0);
		onAdapterChanged(oldAdapter, newAdapter);
		populate();
	}

	@Override
	public void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
		if (oldAdapter != null)
			oldAdapter.unregisterDataSetObserver(observer);
		if (newAdapter != null)
			newAdapter.registerDataSetObserver(observer);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		// Clamps into the adapter's range: 10 with 6 pages becomes 5, and -2 becomes 0.
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != currentItem;
		currentItem = item;
		// Pages around the new current item exist before any listener or scroll sees it.
		populate();
		if (changed && pageChangeListener != null)
			pageChangeListener.onPageSelected(item);
		// A view not yet laid out has width 0 and so no page positions, so it jumps instead of
		// animating.
		if (smoothScroll && getWidth() > 0) {
			scrollTarget = item;
			setScrollState(2);
			scroller.startScroll(getScrollX(), 0, pageLeft(item) - getScrollX(), 0, 400);
			// A programmed move steps itself (ScrollHandler); a user's page turn follows the frames.
			if (pageMoving)
				scrollHandler.sendEmptyMessage(0);
			else
				postInvalidateOnAnimation();
		} else {
			// The jump ends any running scroll and settles at once, inside this call.
			scroller.forceFinished(true);
			scrollTo(pageLeft(item), 0);
			onScrollCompleted();
		}
	}

	/** The first move: shows the page, then tells the listener which note page to show on it. */
	public void moveToPage(int position, int pageIndex, PageMoveListener listener) {
		setCurrentItem(position, false);
		if (listener != null)
			listener.onPageMoved(position, pageIndex);
	}

	public void moveToPage(int position, boolean animate) {
		// pageMoving has to be set before setCurrentItem, which picks the stepping by it. A jump,
		// or a move with no pages, leaves it false, so its settling does not run the move
		// callback.
		pageMoving = animate && adapter != null && adapter.getCount() > 0;
		setCurrentItem(position, animate);
	}

	/** The callback runs once each programmed move ends, until it is removed. */
	public void setPageMoveCallback(ActionCallback callback, int targetIndex) {
		pageMoveCallback = callback;
	}

	public void removePageMoveCallback() {
		pageMoveCallback = null;
	}

	public void setPageMargin(int margin) {
		pageMargin = margin;
		requestLayout();
	}

	public void setOffscreenPageLimit(int limit) {
		offscreenPageLimit = Math.max(1, limit);
		populate();
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	/** PagingAlpha: the pages beside the current one fade down to min. */
	public void setAlphaAnimation(boolean enabled) {
		transitionType = enabled ? PageTransitionType.PagingAlpha : PageTransitionType.None;
	}

	public void setAlphaRange(float min, float max) {
		minAlpha = min;
		maxAlpha = max;
	}

	public void setPageAlphaRange(float min, float max) {
		setAlphaRange(min, max);
	}

	/** TextAlpha: only the views with these ids fade. */
	public void setFadeViews(boolean enabled, int[] viewIds) {
		fadeViewIds = viewIds;
		transitionType = enabled ? PageTransitionType.TextAlpha : PageTransitionType.None;
	}

	public boolean isPageMoving() {
		return pageMoving;
	}

	public boolean isScrollIdle() {
		return scrollState == 0;
	}

	public boolean isScrolling() {
		return scrollState != 0;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (adapter == null)
			return false;
		// A negative direction asks about the left: true while a page lies before currentItem;
		// otherwise true while one lies after it.
		return direction < 0 ? currentItem > 0 : currentItem < adapter.getCount() - 1;
	}

	/**
	 * Asks the adapter where each live page now sits: unchanged pages stay, POSITION_NONE pages
	 * are dropped and destroyed, and the rest take their new index.
	 */
	void dataSetChanged() {
		boolean changed = false;
		// Walks backwards so that removing a record does not skip the one after it.
		for (int i = items.size() - 1; i >= 0; i--) {
			ViewItem item = items.get(i);
			int pos = adapter.getItemPosition(item.data);
			if (pos == PagerAdapter.POSITION_UNCHANGED)
				continue;
			if (pos == PagerAdapter.POSITION_NONE) {
				items.remove(i);
				adapter.destroyItem(this, item.index, item.data);
			} else {
				item.index = pos;
			}
			changed = true;
		}
		int count = adapter.getCount();
		// If pages were removed from the end, the current page becomes the new last one, or 0 when
		// the adapter is empty.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
			changed = true;
		}
		populate();
		// The scroll is only realigned when something moved, so a refresh with nothing moved keeps
		// it as it is.
		if (changed) {
			scrollTo(pageLeft(currentItem), 0);
			requestLayout();
		}
	}

	/** One step of a programmed scroll, run by ScrollHandler until the scroller finishes. */
	void scrollStep(int target) {
		// Advances to this frame's scroller position while it is still moving.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			pageScrolled();
		}
		// At the end the scroll is snapped to the exact page left, dropping any rounding from the
		// scroller; a pending end runnable is removed first so only one is queued.
		if (scroller.isFinished()) {
			scrollTo(pageLeft(target), 0);
			removeCallbacks(endScrollRunnable);
			post(endScrollRunnable);
		}
	}

	@Override
	public void computeScroll() {
		// Programmed moves are stepped by ScrollHandler instead, so stepping them here too would
		// advance them twice.
		if (pageMoving || scroller.isFinished())
			return;
		scrollStep(scrollTarget);
		postInvalidateOnAnimation();
	}

	void setScrollState(int state) {
		if (scrollState == state)
			return;
		scrollState = state;
		if (pageChangeListener != null)
			pageChangeListener.onPageScrollStateChanged(state);
	}

	/** The page has settled: reports it and runs the move callback of a programmed move. */
	void onScrollCompleted() {
		// Read before pageMoving is cleared, so the callback runs only when this settle ends a
		// programmed move, not a drag or a jump.
		boolean moved = pageMoving;
		setScrollState(0);
		pageMoving = false;
		populate();
		pageScrolled();
		if (moved && pageMoveCallback != null)
			pageMoveCallback.onAction();
	}

	/**
	 * With a client width of 1000 and a margin of 20, page 3 starts at 3060.
	 */
	private int pageLeft(int position) {
		return position * (clientWidth() + pageMargin);
	}

	private int clientWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * Every structural change runs inside startUpdate and finishUpdate, and pages leaving the
	 * window are destroyed before new ones are created.
	 */
	private void populate() {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		// The window is clamped to the adapter: with 6 pages, currentItem 5 and limit 1 it is 4 to
		// 5. With 0 pages last is -1 and nothing is created.
		int first = Math.max(0, currentItem - offscreenPageLimit);
		int last = Math.min(count - 1, currentItem + offscreenPageLimit);
		adapter.startUpdate(this);
		for (int i = items.size() - 1; i >= 0; i--) {
			ViewItem item = items.get(i);
			if (item.index < first || item.index > last) {
				items.remove(i);
				adapter.destroyItem(this, item.index, item.data);
			}
		}
		for (int pos = first; pos <= last; pos++) {
			if (itemAt(pos) == null) {
				ViewItem item = new ViewItem();
				item.index = pos;
				item.weight = adapter.getPageWidth(pos);
				item.data = adapter.instantiateItem(this, pos);
				items.add(item);
			}
		}
		Collections.sort(items, orderComparator);
		ViewItem current = null;
		for (ViewItem item : items) {
			item.selected = item.index == currentItem;
			if (item.selected)
				current = item;
		}
		// setPrimaryItem is only called when the current page has a record.
		if (current != null)
			adapter.setPrimaryItem(this, currentItem, current.data);
		adapter.finishUpdate(this);
		requestLayout();
	}

	private ViewItem itemAt(int position) {
		for (ViewItem item : items) {
			if (item.index == position)
				return item;
		}
		return null;
	}

	/**
	 * Linear search over the live records; null for a child that no record claims.
	 */
	private ViewItem itemForChild(View child) {
		for (ViewItem item : items) {
			if (adapter.isViewFromObject(child, item.data))
				return item;
		}
		return null;
	}

	/** Reports the scroll position and fades each page by its distance from the centre. */
	private void pageScrolled() {
		// One page step in pixels, the same stride as pageLeft; before the first layout it is 0
		// and nothing is reported.
		int width = clientWidth() + pageMargin;
		if (width <= 0)
			return;
		int x = getScrollX();
		// With a stride of 1020 and scroll 2550, the left page is 2 and 510 pixels are past it, so
		// the listener gets 2, 0.5 and 510.
		int position = x / width;
		int offsetPixels = x - position * width;
		if (pageChangeListener != null)
			pageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
		if (transitionType == PageTransitionType.None)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A child's offset from the scroll, in page steps, becomes the fader's position.
			fader.transformPage(child, (float) (child.getLeft() - getPaddingLeft() - x) / width);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager takes the size its parent allows; each child gets the full client height and
		// the client width times its page weight, 0.8 of 1000 giving 800.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewItem item = itemForChild(child);
			PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
			// The weight comes from adapter.getPageWidth when the record was made; a child without
			// a record gets the full client width.
			lp.widthFactor = item != null ? item.weight : 1.0f;
			child.measure(MeasureSpec.makeMeasureSpec((int) (width * lp.widthFactor), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			lp.needsMeasure = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// drawingOrder is rebuilt each layout from the children that have a record; a child
		// without one is not laid out.
		drawingOrder.clear();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewItem item = itemForChild(child);
			PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
			lp.childIndex = i;
			if (item == null)
				continue;
			lp.position = item.index;
			item.offset = item.index;
			int left = getPaddingLeft() + pageLeft(item.index);
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			drawingOrder.add(child);
		}
		Collections.sort(drawingOrder, layoutComparator);
		// A size change while idle realigns the scroll to the current page, whose left edge moves
		// with the new width.
		if (scrollState == 0 && changed)
			scrollTo(pageLeft(currentItem), 0);
		pageScrolled();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// While drawingOrder is stale, its size not matching the child count, children are drawn
		// in their natural order.
		if (drawingOrder.size() != childCount)
			return i;
		return indexOfChild(drawingOrder.get(i));
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Every child must carry PagerLayoutParams because measure and layout cast to it.
		if (!checkLayoutParams(params))
			params = generateLayoutParams(params);
		((PagerLayoutParams) params).needsMeasure = true;
		super.addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPage())
			return false;
		// A down while the scroller still runs is taken as a drag at once, catching the page
		// mid-settle.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			dragging = !scroller.isFinished();
			trackVelocity(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
			lastX = ev.getX();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPage() || adapter == null || adapter.getCount() == 0)
			return false;
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// Stops a running settle so the finger takes over from the current scroll.
			scroller.forceFinished(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop)
				dragging = true;
			if (dragging) {
				setScrollState(1);
				int max = pageLeft(adapter.getCount() - 1);
				// The scroll follows the finger the opposite way and is clamped between the first
				// and the last page.
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
				pageScrolled();
			}
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int width = clientWidth() + pageMargin;
				// Rounds to the nearest page: scroll 1530 with a stride of 1020 gives (1530 + 510)
				// / 1020 = 2.
				int target = (getScrollX() + width / 2) / width;
				// A fast enough fling that also passed the slop moves one page from the current
				// item instead, a leftward, negative velocity going to the next page;
				// setCurrentItem clamps the result at the ends.
				if (Math.abs(velocity) > minFlingVelocity && Math.abs(ev.getX() - downX) > touchSlop)
					target = velocity < 0 ? currentItem + 1 : currentItem - 1;
				dragging = false;
				setCurrentItem(target, true);
			}
			// The tracker is recycled at each gesture end; trackVelocity obtains a new one on the
			// next event.
			velocityTracker.recycle();
			velocityTracker = null;
			return true;
		}
		return true;
	}

	private boolean canPage() {
		// Any of the three switches off, or a programmed move in progress, stops touch paging in
		// both intercept and touch handling.
		return touchEnabled && pagingEnabled && swipeEnabled && !pageMoving;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new PagerLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return generateDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new PagerLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof PagerLayoutParams;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.position = currentItem;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		super.onRestoreInstanceState(((SavedState) state).getSuperState());
		// The saved page comes back by a jump, without animation.
		setCurrentItem(((SavedState) state).position, false);
	}

	/** The current page, kept across a configuration change. */
	public static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new SavedStateCreator());

		int position;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in, ClassLoader loader) {
			super(in);
			position = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(position);
		}
	}
}
