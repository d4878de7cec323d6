/*
 * Keeps progress within 0..max under the object lock and shows it two ways: as the progress
 * drawable's level from 0 to 10000, and by clipping the drawing so only the bottom share is
 * visible. Setters go through refreshProgress, which redraws at once on the thread that built the
 * view and otherwise posts a DelayedUpdate.
 */
package net.torlelix.note.customseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * Vertical progress bar: progress fills the progress drawable from the bottom up. Changes made off
 * the UI thread are applied later through one DelayedUpdate.
 */
public class VerticalProgressBar extends View {

	int paddingLeft, paddingRight, paddingTop, paddingBottom;
	int minWidth = 24, maxWidth = 48, minHeight = 24, maxHeight = 48;
	ViewParent parentView;
	DelayedUpdate refreshProgressRunnable;
	private int max = 100;
	private int progress;
	private Drawable progressDrawable;
	/**
	 * Id of the thread that ran the constructor, taken as the UI thread; refreshProgress compares
	 * the calling thread against it.
	 */
	private final long uiThreadId = Thread.currentThread().getId();

	public VerticalProgressBar(Context context) {
		this(context, null);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		android.content.res.TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.progressDrawable }, defStyle, 0);
		progressDrawable = a.getDrawable(0);
		a.recycle();
		// onDraw uses these copies, taken once here, not the view's current padding.
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		parentView = getParent();
	}

	public synchronized void setMax(int max) {
		// A negative max becomes 0, and progress is pulled down to fit; for example, max 50 with
		// progress 80 leaves progress 50.
		this.max = Math.max(0, max);
		if (progress > this.max) {
			progress = this.max;
		}
		refreshProgress(false);
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		// Clamped to 0..max; for example, with max 100, 150 becomes 100 and -3 becomes 0. An
		// unchanged value skips the refresh.
		progress = Math.max(0, Math.min(max, progress));
		if (progress != this.progress) {
			this.progress = progress;
			refreshProgress(true);
		}
	}

	public Drawable getProgressDrawable() {
		return progressDrawable;
	}

	public Drawable getCurrentDrawable() {
		return progressDrawable;
	}

	private void refreshProgress(boolean fromUser) {
		if (Thread.currentThread().getId() == uiThreadId) {
			doRefreshProgress(progress, 0, fromUser);
		} else {
			// A kept DelayedUpdate is taken and refilled with the current values, or else a new
			// one is built; either way it is posted to the view's queue.
			DelayedUpdate update = refreshProgressRunnable;
			if (update != null) {
				refreshProgressRunnable = null;
				update.update(progress, 0, fromUser);
			} else {
				update = new DelayedUpdate(this, progress, 0, fromUser);
			}
			post(update);
		}
	}

	/**
	 * Shows the progress: the drawable's level follows it, and the thumb position hook runs.
	 */
	synchronized void doRefreshProgress(int progress, int secondaryProgress, boolean fromUser) {
		// max 0 gives scale 0 instead of dividing by zero; progress 25 of 100 gives 0.25 and
		// drawable level 2500.
		float scale = max > 0 ? (float) progress / max : 0;
		if (progressDrawable != null) {
			progressDrawable.setLevel((int) (scale * 10000));
		}
		updateThumbPosition(scale, fromUser);
		invalidate();
	}

	/**
	 * Called with the progress as a fraction of max whenever it changes.
	 */
	void updateThumbPosition(float scale, boolean fromUser) {
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable d = progressDrawable;
		if (d != null) {
			canvas.save();
			canvas.translate(paddingLeft, paddingTop);
			int height = getHeight() - paddingTop - paddingBottom;
			float scale = max > 0 ? (float) progress / max : 0;
			// Keeps the bottom scale share of the inner height; for example, height 200 and scale
			// 0.25 clip from y 150 to 200, so the fill grows upward.
			canvas.clipRect(0, height * (1 - scale), getWidth(), height);
			d.draw(canvas);
			canvas.restore();
		}
	}
}
