/*
 * Adds an optional change listener to the thumb seek bar. Touch tracking start and stop are
 * forwarded to it, and so is each thumb position update, with the current progress and whether the
 * user caused it.
 */
package net.torlelix.note.customseekbar;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSeekBar extends ThumbSeekBar {
	
	private VerticalSeekBarChangeListener listener;
  
  public VerticalSeekBar(Context context) {
      this(context, null);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs) {
      // The platform seek bar style attribute is the default style when none is given.
      this(context, attrs, android.R.attr.seekBarStyle);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }
  
  @Override
  void updateThumbPosition(float scale, boolean fromUser) {
  	// The thumb is repositioned before the listener hears of the change.
  	super.updateThumbPosition(scale, fromUser);
  	if (listener != null) {
      listener.onProgressChanged(this, getProgress(), fromUser);
  	}
  }
  
  public void setOnSeekBarChangeListener(VerticalSeekBarChangeListener onSeekBarChangeListener) {
  	this.listener = onSeekBarChangeListener;
  }
  
  @Override
  void onStartTracking() {
  	if (listener != null) {
      listener.onStartTrackingTouch(this);
  	}
  }
  
  @Override
  void onStopTracking() {
  	if (listener != null) {
      listener.onStopTrackingTouch(this);
  	}
  }
}
