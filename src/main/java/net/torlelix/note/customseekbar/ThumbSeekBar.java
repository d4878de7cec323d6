package net.torlelix.note.customseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.torlelix.note.R;

/**
 * Vertical seek bar with a draggable thumb. Progress grows upward unless inverted is set, so full
 * progress puts the thumb at the top.
 */
public class ThumbSeekBar extends VerticalProgressBar {
    boolean ready = true; 
    
    /**
     * Step used by the D-pad keys to change progress
     */
    private int keyProgressIncrement = 1;
    
    /**
     * A flag indicates if the user is tracking his finger
     */
    private boolean tracking = false;
    
    /**
     * A flag indicates if the user drags the vertical-progress-bar
     */
    private boolean dragged = false;
    
    /**
     * A flag indicates if the progress of the vertical-progress-bar is inverted
     */
    private boolean inverted = false;
    
    private Drawable thumb;
    private int thumbOffset;
    
    /**
     * Alpha factor applied to the progress drawable while disabled
     */
    private float disabledAlpha;
    
    /**
     * @param context the context
     */
    public ThumbSeekBar(Context context) {
    	super(context);
    }
    
    /**
     * A contructor for the Widget
     * 
     * @param context the context
     * @param attrs the attributes from XML
     */
    public ThumbSeekBar(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
    }
    
    /** The same Constructor as above, but with a style definition
     * 
     * @param context the context
     * @param attrs the attributes from XML
     * @param defStyle the style definition from *.xml
     */
    public ThumbSeekBar(final Context context, final AttributeSet attrs, 
				final int defStyle) {
    	super(context, attrs, defStyle);
    	
    	// Attribute 0 is the thumb and attribute 1 its offset. The offset is read after setThumb
    	// because setThumb resets thumbOffset to half the thumb height, and that value becomes the
    	// default here.
    	TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.SeekBar, defStyle, 0);
    	setThumb(a.getDrawable(R.styleable.SeekBar_android_thumb));
    	setThumbOffset(a.getDimensionPixelOffset(
                R.styleable.SeekBar_android_thumbOffset, getThumbOffset()));
        a.recycle();
        
        // The theme gives the disabled alpha. It defaults to 0.5 when unset.
        a = context.obtainStyledAttributes(attrs, R.styleable.Theme, 0, 0);
        // What alpha the progress drawable should have while disabled
        disabledAlpha = a.getFloat(R.styleable.Theme_android_disabledAlpha, 0.5f);
        // Done reading attributes, clean up to conserve memory
        a.recycle();
    }
    
    /**
     * The callback lets the thumb's own invalidation redraw this view. The offset becomes half the
     * intrinsic height, so a 40px thumb gets 20. A null thumb keeps the previous offset.
     */
    public void setThumb(Drawable thumb) {
        if (thumb != null) {
            thumb.setCallback(this);
            thumbOffset = thumb.getIntrinsicHeight() / 2;
        }
        
        this.thumb = thumb;
        invalidate();
    }
    
    public int getThumbOffset() {
        return thumbOffset;
    }
    
    public void setThumbOffset(int thumbOffset) {
        this.thumbOffset = thumbOffset;
        invalidate();
    }

    /**
     * Sets the increment used by the trackpad keys to change progress.
     *
     * @param keyProgressIncrement The new step increment.
     */
    public void setKeyProgressIncrement(final int keyProgressIncrement) {
        // Negative steps are stored as their absolute value, so -5 becomes 5.
        this.keyProgressIncrement = keyProgressIncrement < 0 ? -keyProgressIncrement
                : keyProgressIncrement;
    }

    /**
     * Returns the increment used by the trackpad keys to change progress.
     *
     * @return The current value of the trackpad key increment.
     */
    public int getKeyProgressIncrement() {
        return keyProgressIncrement;
    }
    
    @Override public synchronized void setMax(int max) {
        super.setMax(max);
        // Caps key presses to about 20 across the range. For example, max 1000 with step 1 gives
        // 1000 > 20, so the step becomes round(1000/20) = 50. Math.max keeps the step at least 1
        // for small maxima. The zero check comes first so the division can't divide by zero.
        if (keyProgressIncrement == 0 || getMax() / keyProgressIncrement > 20) {
            // It will take the user too long to change this via keys, change it
            // to something more reasonable
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }
    
    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Without the thumb here, invalidations it raises would be ignored.
        return who == thumb || super.verifyDrawable(who);
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // Truncates the alpha: the default 0.5 gives (int) 127.5 = 127.
            progressDrawable.setAlpha(isEnabled() ? 0xFF : (int) (0xFF * disabledAlpha));
        }
        
        if (thumb != null && thumb.isStateful()) {
            int[] state = getDrawableState();
            thumb.setState(state);
        }
    }
    
    @Override
    void updateThumbPosition(float scale, boolean fromUser) {
    	// Integer.MIN_VALUE keeps the thumb's current left and right bounds, so only the vertical
    	// position follows the new scale.
    	Drawable thumb = this.thumb;
    	if (thumb != null) {
    		setThumbPos(getHeight(), thumb, scale, Integer.MIN_VALUE);
    		invalidate();
    	}
    }
    
    @Override
    protected void onSizeChanged(final int w, final int h, 
    											 final int oldw, final int oldh) {
    	// Sizes the progress drawable to the padded area and centres the thumb horizontally within
    	// maxThumbWidth.
    	Drawable d = getCurrentDrawable();

      Drawable thumb = this.thumb;
      int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
    	// Max width for thumb 
      int maxThumbWidth = Math.min(maxWidth, w - paddingRight - paddingLeft);

      final int max = getMax();
      // With max 0 the scale is 0 rather than a division by zero. Progress 30 of 100 gives 0.3.
      float scale = max > 0 ? (float) getProgress() / (float) max : 0;
      
    	if (thumbWidth > maxThumbWidth) {
        // For example, thumb 60 and track 40 give gap 10. The progress drawable is inset 10 on
        // each side.
        int gapForCenteringThumb = (thumbWidth - maxThumbWidth) / 2;          
        // Thumb wider than the track: the negative gap is clamped to the left edge
        if (thumb != null) {
          setThumbPos(h, thumb, scale, gapForCenteringThumb * -1);
        }
        
        // Inset the progress drawable by the gap on both sides
        if (d != null) {
          d.setBounds(gapForCenteringThumb, 0, 
              w - paddingRight - paddingLeft
              - gapForCenteringThumb, h - paddingBottom - paddingTop);
        }
    	}
    	else {
    		if (d != null) {
          d.setBounds(0, 0, w - paddingRight - paddingLeft, h - paddingBottom - paddingTop);
    		}
    		 
        // For example, track 40 and thumb 20 give gap 10, so the thumb spans 10 to 30.
        int gap = (maxThumbWidth - thumbWidth) / 2;
        if (thumb != null) {
        	setThumbPos(h, thumb, scale, gap);
        }
    	}
    }
    
    /**
     * Places the thumb vertically for the given scale; a gap of
     * Integer.MIN_VALUE keeps the current horizontal bounds.
     */
    private void setThumbPos(int h, Drawable thumb, 
    		float scale, int gap) {	    		
    	// Travel is the padded height, adjusted so the thumb can overhang by thumbOffset at each
    	// end. With the default offset of half the thumb height, travel equals the padded height.
    	int available = h - paddingTop - paddingBottom;
  		int thumbWidth = thumb.getIntrinsicWidth();
  		int thumbHeight = thumb.getIntrinsicHeight();
      available += (thumbOffset * 2) - thumbHeight;

      // Uses (1 - scale) because y grows downward. With travel 500 and scale 0.3, the thumb top
      // sits at 350; scale 1 puts it at 0.
      int thumbPos = (int) (available * (1 - scale));
      
      int leftBound, rightBound;
      if (gap == Integer.MIN_VALUE) {
        Rect oldBounds = thumb.getBounds();
        leftBound = oldBounds.left;
        rightBound = oldBounds.right;
      } else {
      	leftBound = gap < 0 ? 0 : gap;
        rightBound = leftBound + thumbWidth;
      }
      Log.d("@@@","TW: " + thumbWidth + " LB: " + leftBound);
      Log.d("@@@","TW: " + thumbWidth + " RB: " + rightBound);
      // Bounds are relative to the padded area; onDraw applies the padding translation.
      thumb.setBounds(leftBound, thumbPos, rightBound, thumbPos + thumbHeight);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) { 

        super.onDraw(canvas);

        if (thumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(paddingLeft, paddingTop - thumbOffset);
            thumb.draw(canvas);
            canvas.restore();
        }
    }
    
    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      // The width comes from the thumb alone and the height from the clamped drawable. With no
      // current drawable, only the padding is measured. resolveSize lets the parent's spec
      // override both.
      int dw = 0;
      int dh = 0;

      Drawable d = getCurrentDrawable();
      Drawable thumb = this.thumb;

      int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();

      if (d != null) {
        // The drawable's clamped width is computed but not used;
        // the width comes from the thumb only
        Math.max(minWidth, Math.min(maxWidth, d
            .getIntrinsicWidth()));
        dw = Math.max(thumbWidth, 0);
          // Clamp d's height between the minimum and maximum height
          dh = Math.max(minHeight, Math.min(maxHeight, d
              .getIntrinsicHeight()));
      }

      dw += paddingLeft + paddingRight;
      dh += paddingTop + paddingBottom;

      setMeasuredDimension(resolveSize(dw, widthMeasureSpec),
              resolveSize(dh, heightMeasureSpec));
    }
    
    /**
     * Maps the touch y to a progress value in 0..max. Points beyond either end clamp to 0 or 1
     * before scaling. Not inverted, with height 200, no padding and y 50: (200 - 50) / 200 = 0.75,
     * so max 100 gives 75.
     */
    private int progressForTouch(MotionEvent event) {
      float progress = 0;
      
      int height = getHeight();
      int available = height - getPaddingTop() - getPaddingBottom();
      int y = (int)event.getY();
      
      if (inverted) { 
        // Inverted
        if (y < getPaddingTop()) {
          progress = 0.0f;
        } else if (y > height - getPaddingBottom()) {
          progress = 1.0f;
        } else {
          progress = (float)(y - getPaddingTop()) / (float)available;
        }
      } else {
	      // Not inverted
	      if (y > height - getPaddingBottom()) {
	      	progress = 0.0f;
	      } else if (y < getPaddingTop()) {
	      	progress = 1.0f;
	      } else {
	      	progress = (float)(available - y + getPaddingTop()) / (float)available;
	      }
      }
      
      float value = progress * getMax();
      // Round to nearest, halves round down
      return (int) (value - (int) value > 0.5f ? value + 1.0f : value);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // A disabled bar returns false, so touches pass to views beneath.
      if (!isEnabled()) {
        return false;
      }

      switch (event.getAction()) {
        // A press only starts tracking; the value changes on moves and on release.
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            tracking = true;
            dragged = false;
            
            onStartTracking();
            break;
          
          case MotionEvent.ACTION_UP:
              final int newProgress = progressForTouch(event);
              if (tracking) {
                  tracking = false;
              }
              // A tap without a drag moves the value to where it is released.
              setProgress(newProgress);
              if (!dragged) {
                // Didn't drag and the user clicked on the view
                // so request parent to not intercept touch events
                requestDisallowIntercept();
              }
              onStopTracking();
              setPressed(false);
              break;
              
          // A cancelled gesture clears the pressed state without calling onStopTracking.
          case MotionEvent.ACTION_CANCEL:
              if (tracking) {
                  tracking = false;
                  setPressed(false);
              }
              break;
              
          case MotionEvent.ACTION_MOVE:
              if (tracking) {
                final int progress = progressForTouch(event);
                // Progress is set only on a real change. The parent is told not to intercept only
                // then, so a gesture that hasn't moved the value can still be taken by a scrolling
                // parent.
                if (getProgress() != progress) {
                  setProgress(progress);
                  requestDisallowIntercept();
                }
              }
              break;
      }
      
      // Consuming every event while enabled keeps the rest of the gesture coming to this view.
      return true;
    }
    
    /**
     * Tries to claim the user's drag motion, and requests disallowing any
     * ancestors from stealing events in the drag.
     */
    private void requestDisallowIntercept() {
        // With no parentView, nothing is requested.
        if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    void onStartTracking() {
    }

    /**
     * This is called when the user releases his touch.
     */
    void onStopTracking() {
    }

    /**
     * Hook run after a key press has moved the thumb.
     */
    void onKeyProgress() {}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int progress = getProgress();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up acts only below max and down only above 0. At a limit the key goes to super.
                if (progress < getMax()) {
                		setProgress(progress + keyProgressIncrement);
                    onKeyProgress(); 
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (progress > 0) {
                		setProgress(progress - keyProgressIncrement);
                    onKeyProgress();
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
