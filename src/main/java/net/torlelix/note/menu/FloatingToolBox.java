/*
 * Builds a draggable brush toolbox: a pager of six brush pages, a thickness and a transparency
 * seek bar, and a close button. Helper listener classes read this view's package-private fields
 * and turn touches, page selections and bar changes into calls on one FloatingToolBoxListener.
 * setBrushData shows a BrushData in the pager and bars, and user drags on the bars write back into
 * that same object. onLayout recomputes the static drag bounds that TouchAreaListener clamps
 * positions to.
 */
package net.torlelix.note.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import net.torlelix.note.FXViewPager;
import net.torlelix.note.OnPageChangeListener;
import net.torlelix.note.R;

public class FloatingToolBox extends RelativeLayout implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener
{
  private final String tag = "FloatingToolBox";

  /**
   * Static drag limits shared by all instances and refreshed on each layout; maxX and maxY
   * subtract this view's size so the whole box stays inside the canvas.
   */
  public static float maxX;
  public static float maxY;
  public static float minX;
  public static float minY;
  
  Context context;
  FloatingToolBoxListener listener;
  FXViewPager brushPager;
  BrushData currentBrush;
  /**
   * Where inside the top area a drag began; set on ACTION_DOWN so that moves keep that point under
   * the finger.
   */
  float touchOffsetX;
  float touchOffsetY;

  private View toolView;
  private RelativeLayout topArea;
  private RelativeLayout toolBoxLayout;
  private BrushPagerAdapter brushAdapter;
  private SeekBar thicknessBar;
  private SeekBar transparencyBar;
  private Button closeButton;

  private final float unselectedAlpha = 0.4f;
  private final float selectedAlpha = 1.0f;

  /**
   * Pager page indices; they must match the order of brushDrawables below.
   */
  private final int penTab = 0;
  private final int coloredTab = 1;
  private final int paintTab = 2;
  private final int airTab = 3;
  private final int highTab = 4;
  private final int eraTab = 5;

  final int[] brushDrawables =
  {
    R.drawable.brush_toolbox_pen_pre,
    R.drawable.brush_toolbox_colored_pre,
    R.drawable.brush_toolbox_paint_pre,
    R.drawable.brush_toolbox_air_pre,
    R.drawable.brush_toolbox_high_pre,
    R.drawable.brush_toolbox_era_pre
  };

  public FloatingToolBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.i(tag, "FloatingToolBox(Context context, AttributeSet attrs)");
    this.context = context;
    initViews();
  }

  /**
   * Initialize views and set view handlers.
   */
  private void initViews() {
    LayoutInflater inflater = 
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    toolBoxLayout = (RelativeLayout) inflater.inflate(R.layout.layout_floating_tool_box,
                                                      this, false);
    addView(toolBoxLayout);

    topArea = (RelativeLayout) findViewById(R.id.layout_top);
    topArea.setOnTouchListener(new TouchAreaListener(this));

    brushAdapter = new BrushPagerAdapter(this);
    brushPager = (FXViewPager) findViewById(R.id.brush_view_pager);
    brushPager.setAdapter(brushAdapter);
    brushPager.setPageMargin((int)getResources().
        getDimension(R.dimen.view_pager_margin));
    brushPager.setClipToPadding(false);
    final int padding = (int)getResources().
        getDimension(R.dimen.view_pager_padding);
    brushPager.setPadding(padding, 0, padding, 0);
    brushPager.setOnPageChangeListener(pageListener);
    // An offscreen limit equal to the brush count keeps all six pages alive, so setToolEnabled can
    // reach every brush image through the pager's children.
    brushPager.setOffscreenPageLimit(brushAdapter.getCount());
    brushPager.setAlphaAnimation(true);
    brushPager.setAlphaRange(unselectedAlpha, selectedAlpha);
    brushPager.setOnTouchListener(touchListener);

    closeButton = (Button) findViewById(R.id.button_close_tool_box);
    closeButton.setOnTouchListener(touchListener);
    closeButton.setOnClickListener(this);

    thicknessBar = (SeekBar) findViewById(R.id.seekbar_thickness);
    thicknessBar.setOnTouchListener(touchListener);
    // The bars start at thickness progress 0, which is thickness 1, and transparency progress 100;
    // both are set before the change listener is attached.
    thicknessBar.setProgress(0);
    thicknessBar.setOnSeekBarChangeListener(this);

    transparencyBar = (SeekBar) findViewById(R.id.seekbar_transparency);
    transparencyBar.setOnTouchListener(touchListener);
    transparencyBar.setProgress(100);
    transparencyBar.setOnSeekBarChangeListener(this);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    
    // For example, a canvas width of 800 px and a box width of 300 px allow x from 0 to 500.
    maxX = context.getResources().getDimension(R.dimen.canvas_width) - getWidth();
    maxY = getResources().getDimension(R.dimen.canvas_max_y) - getHeight();
    minX = 0;
    minY = getResources().getDimension(R.dimen.canvas_min_y);    
  }

  /**
   * Set the current BrushData object and show its values.
   * 
   * @param brushData The BrushData object to set.
   */
  public void setBrushData(BrushData brushData) {
    Log.i(tag, "SetCurrentBrushData()");
    this.currentBrush = brushData;
    if (brushPager != null) {
      // Maps brush type to page. An unknown type leaves the page unchanged while the bars are
      // still updated.
      switch(brushData.type)
      {
      case BrushData.TYPE_HIGHLIGHTER:
        brushPager.setCurrentItem(highTab);
        break;
      case BrushData.TYPE_PEN:
        brushPager.setCurrentItem(penTab);
        break;
      case BrushData.TYPE_BRUSH:
        brushPager.setCurrentItem(paintTab);
        break;
      case BrushData.TYPE_ERASER:
        brushPager.setCurrentItem(eraTab);
        break;
      case BrushData.TYPE_SPRAY:
        brushPager.setCurrentItem(airTab);
        break;
      case BrushData.TYPE_COLORPENCIL:
        brushPager.setCurrentItem(coloredTab);
        break;
      }
      
      // BrushData.thickness is progress plus one, so a thickness of 1 shows as progress 0.
      thicknessBar.setProgress(currentBrush.thickness-1);
      transparencyBar.setProgress(currentBrush.transparency);
    }
    brushPager.invalidate();
  }

  /**
   * Field initializers run before the constructor body, so this field and touchListener are set
   * before initViews attaches them, even though they are declared below.
   */
  private OnPageChangeListener pageListener = new ToolBoxPageListener(this);

  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId())
      {
      case R.id.button_close_tool_box:
        if (listener != null)
          listener.onCloseRequested();
        break;
      }
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress set from code, as in setBrushData or setSeekValue, has fromUser false. It is
    // ignored, so it is neither written back nor reported.
    if (seekBar == null || !fromUser) {
      return;
    }

    // Stays 0 for a bar other than the two known ones, and the listener then receives target 0.
    int target = 0;
    switch(seekBar.getId()) {
    case R.id.seekbar_thickness:
      target = FloatingToolBoxListener.SEEK_THICKNESS;
      // Progress 0 gives thickness 1 and progress 9 gives thickness 10. The listener receives the
      // raw progress, not the stored thickness.
      currentBrush.thickness = progress+1;
      break;
    case R.id.seekbar_transparency:
      target = FloatingToolBoxListener.SEEK_TRANSPARENCY;
      currentBrush.transparency = progress;
      break;
    }

    if (listener != null) {
      listener.onSeekValueChanged(target, progress);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (listener != null) {
      listener.onSeekTrackingStart();
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (listener != null) {
      listener.onSeekTrackingStop();
    }
  }

  /**
   * Takes raw progress, so a thickness must be passed minus one. Because the change is not from
   * the user, currentBrush is not updated.
   */
  public void setSeekValue(int target, int value) {
    switch (target) {
    case FloatingToolBoxListener.SEEK_THICKNESS:
      if (thicknessBar != null) {
        thicknessBar.setProgress(value);
      }
      break;
    case FloatingToolBoxListener.SEEK_TRANSPARENCY:
      if (transparencyBar != null) {
        transparencyBar.setProgress(value);
      }
      break;
    }
  }

  /**
   * Unhooks the listeners and drops the references. Call it last: afterwards, setBrushData,
   * setSeekValue and setToolEnabled find null views.
   */
  public void release() {
    if (context != null) {
      context = null;
    }

    if (toolBoxLayout != null) {
      toolBoxLayout.setOnTouchListener(null);
      toolBoxLayout = null;
    }

    if (closeButton != null) {
      closeButton.setOnClickListener(null);
      closeButton.setOnTouchListener(null);
      closeButton = null;
    }

    if (thicknessBar != null) {
      thicknessBar.setOnTouchListener(null);
      thicknessBar.setOnSeekBarChangeListener(null);
      thicknessBar = null;
    }

    if (transparencyBar != null) {
      transparencyBar.setOnTouchListener(null);
      transparencyBar.setOnSeekBarChangeListener(null);
      transparencyBar = null;
    }

    if (brushAdapter != null) {
      brushAdapter = null;
    }

    if (brushPager != null) {
      brushPager.setOnPageChangeListener(null);
      brushPager.removeAllViews();
      brushPager = null;
    }

    if (touchListener != null) {
      touchListener = null;
    }

    if (listener!= null) {
      listener = null;
    }

    removeView(toolView);
    if (toolView != null) {
      toolView = null;
    }
  }

  /**
   * Turns dragging, every brush image among the pager's children, swiping, the close button and
   * both bars on or off together.
   */
  public void setToolEnabled(boolean value) {

    topArea.setEnabled(value);
    for (int i = 0; i < brushPager.getChildCount(); i++) {
      View v = brushPager.getChildAt(i);
      if (v != null) {
        ((ImageView)v.findViewById(R.id.imageView_brush)).setEnabled(value);
      }
    }
    brushPager.setSwipeEnabled(value);
    brushPager.setEnabled(value);
    closeButton.setEnabled(value);
    thicknessBar.setEnabled(value);
    transparencyBar.setEnabled(value);
  }

  public void setListener(FloatingToolBoxListener listener) {
    this.listener = listener;
  }

  /**
   * Reports touches on the tool views to the listener.
   */
  private View.OnTouchListener touchListener = new ToolBoxTouchListener(this);
}
