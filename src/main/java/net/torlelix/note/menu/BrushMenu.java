/*
 * Inflates the brush settings panel into this RelativeLayout and turns its widgets into callbacks:
 * the brush-type radio buttons and the thickness and transparency seek bars report to a
 * BrushMenuListener, the drawing-mode group is saved to shared preferences, and two clicks post
 * messages to a parent Handler. Callers push the current BrushData in with setBrushValue, and
 * setListener and setParentHandler must come before the user touches the panel, since onClick and
 * the seek bar path use them. release detaches the listeners and drops the references.
 */
package net.torlelix.note.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.R;

public class BrushMenu 
	extends RelativeLayout
	implements	View.OnClickListener,
				RadioGroup.OnCheckedChangeListener,
				SeekBar.OnSeekBarChangeListener {
	
	private final String tag = "BrushMenu";
	
	private Context context;
	private Point screenSize;
	private View menuView;
	private BrushData brushValue;
	private RadioGroup brushTypeGroup;
	private RadioButton penButton;
	private RadioButton pencilButton;
	private RadioButton paintBrushButton;
	private RadioButton airBrushButton;
	private RadioButton highlighterButton;
	private RadioButton eraserButton;
	private RadioGroup drawingModeGroup;
	private View emptyView;
	private SeekBar thicknessSeekBar;
	private SeekBar transparencySeekBar;
	private ThumbView thicknessView;
	/**
	 * Type last reported to the listener; clicks on the thumb or the empty area reset it from
	 * brushValue.
	 */
	private int brushType;
	private CheckBox bigBrushCheckBox;
	private Button floatingToolBoxButton;
	
	boolean useBigBrush;
	boolean useFloatingToolBox;
	
	BrushMenuListener listener;
	Handler parentHandler; 
	
	public BrushMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.i(tag, "BrushMenu(Context context, AttributeSet attrs)");
		
		this.context = context;
		
		initLayout();
	}
	
	private void initLayout() {
		Log.i(tag, "InitLayout()");
		
		screenSize = new Point();
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getSize(screenSize);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without attaching and then added explicitly, so release can remove exactly this
		// view.
		menuView = inflater.inflate(R.layout.layout_menu_brush, this, false);
		addView(menuView);
		
		brushTypeGroup = (RadioGroup) findViewById(R.id.radiogroup_brushtype);
		
		penButton = (RadioButton) findViewById(R.id.radio_pen);
		penButton.setOnClickListener(this);
		
		pencilButton = (RadioButton) findViewById(R.id.radio_pencil);
		pencilButton.setOnClickListener(this);
		
		paintBrushButton = (RadioButton) findViewById(R.id.radio_paint_brush);
		paintBrushButton.setOnClickListener(this);
		
		airBrushButton = (RadioButton) findViewById(R.id.radio_air_brush);
		airBrushButton.setOnClickListener(this);
		
		highlighterButton = (RadioButton) findViewById(R.id.radio_highlighter);
		highlighterButton.setOnClickListener(this);
		
		eraserButton = (RadioButton) findViewById(R.id.radio_eraser);
		eraserButton.setOnClickListener(this);
		
		drawingModeGroup = (RadioGroup) findViewById(R.id.radio_group_drawing_mode);
		// The listener is attached before the initial check below, so that check runs
		// onCheckedChanged and rewrites the saved drawing mode; no BrushMenuListener is set yet,
		// so nobody is notified.
		drawingModeGroup.setOnCheckedChangeListener(this);
		
		if (NoteUtils.isPenDrawingMode(context)) {
			drawingModeGroup.check(R.id.radio_btn_drawing_pen);
		} else {
			drawingModeGroup.check(R.id.radio_btn_drawing_finger);
		}
		
		thicknessView = (ThumbView) findViewById(R.id.thumbview_brush_thickness);
		thicknessView.setOnClickListener(this);
		
		thicknessSeekBar = (SeekBar) findViewById(R.id.seekbar_thickness);
		thicknessSeekBar.setOnSeekBarChangeListener(this);
		// These initial values are set programmatically, so onProgressChanged sees fromUser false
		// and does not touch brushValue, which is still null at this point.
		thicknessSeekBar.setProgress(0);
		
		transparencySeekBar = (SeekBar) findViewById(R.id.seekbar_transparency);
		transparencySeekBar.setOnSeekBarChangeListener(this);
		transparencySeekBar.setProgress(100);
		
		// The big-brush and floating-toolbox flags are read from the "brush_history" preferences
		// file, while the drawing mode is written to "etc_setting_preference" in onCheckedChanged.
		SharedPreferences etcSettingPreferences = context.getSharedPreferences("brush_history", 0);
		
		useBigBrush = etcSettingPreferences.getBoolean("use_big_brush", false);
		bigBrushCheckBox = (CheckBox) findViewById(R.id.check_use_big_brush);
		bigBrushCheckBox.setChecked(useBigBrush);
		bigBrushCheckBox.setOnCheckedChangeListener(new BigBrushCheckListener(this));
		
		// The floating-toolbox button is only looked up and wired on tablet-sized screens;
		// elsewhere the field stays null and the flag keeps its default of false unless
		// setUseFloatingToolBox changes it.
		if (NoteUtils.isTabletSized(context)) {
			useFloatingToolBox = etcSettingPreferences.getBoolean("use_floating_tool_box", false);
			
			floatingToolBoxButton = (Button) findViewById(R.id.check_floating_tool_box);
			floatingToolBoxButton.setOnClickListener(new FloatingToolBoxToggleListener(this));
		}
		
		emptyView = findViewById(R.id.view_brush_menu_empty);
		emptyView.setOnClickListener(this);
	}
	
	public void setParentHandler(Handler handler) {
		Log.i(tag, "SetParentHandler()");
		
		this.parentHandler = handler;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.i(tag, "onStartTrackingTouch()");
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are handled, so setProgress calls from setBrushValue don't echo back to
		// the listener.
		if(seekBar != null && fromUser) {
			int kind = 0;
			
			switch(seekBar.getId()) {
			case R.id.seekbar_thickness :
				kind = FloatingToolBoxListener.SEEK_THICKNESS;
				
				// The bar is zero-based while thickness starts at 1: progress 0 gives thickness 1,
				// progress 9 gives 10; setBrushValue subtracts the 1 again.
				brushValue.thickness = progress + 1;
				
				break;
				
			case R.id.seekbar_transparency :
				kind = FloatingToolBoxListener.SEEK_TRANSPARENCY;
				
				brushValue.transparency = progress;
				
				break;
			}
			
			// The raw progress is passed on, not the adjusted thickness, and kind stays 0 for a
			// seek bar whose id matches neither case.
			if(listener != null) {
				listener.onBrushValueChanged(kind, progress);
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.i(tag, "onStopTrackingTouch()");
		
	}

	@Override
	public void onClick(View v) {
		// Each brush button sets brushType; the thumb and empty-area clicks instead post a message
		// with code 16 or 7 to the parent handler and restore brushType from brushValue. In every
		// case, including an unlisted id, the resulting type is then reported to the listener,
		// which must already be set.
		int id = v.getId();
	
		switch(id) {
		case R.id.radio_pen :
			Log.i(tag, "onClick() - R.id.radio_pen");
			
			// The type codes must match the switch in setBrushValue.
			brushType = BrushData.TYPE_PEN;
			
			break;
			
		case R.id.radio_pencil :
			Log.i(tag, "onClick() - R.id.radio_pencil");
			
			brushType = BrushData.TYPE_COLORPENCIL;
			
			break;
			
		case R.id.radio_paint_brush :
			Log.i(tag, "onClick() - R.id.radio_paint_brush");
			
			brushType = BrushData.TYPE_BRUSH;
			
			break;
			
		case R.id.radio_air_brush :
			Log.i(tag, "onClick() - R.id.radio_air_brush");
			
			brushType = BrushData.TYPE_SPRAY;
			
			break;
			
		case R.id.radio_highlighter :
			Log.i(tag, "onClick() - R.id.radio_highlighter");
			
			brushType = BrushData.TYPE_HIGHLIGHTER;
			
			break;
			
		case R.id.radio_eraser :
			Log.i(tag, "onClick() - R.id.radio_eraser");
			
			brushType = BrushData.TYPE_ERASER;
			
			break;
			
		case R.id.thumbview_brush_thickness:
			Log.i(tag, "onClick() - R.id.thumbview_brush_thickness");
			Message message = Message.obtain();
			message.what = 16;
			parentHandler.sendMessage(message);
			brushType = brushValue.type;
			break;
			
		case R.id.view_brush_menu_empty:
			Log.i(tag, "onClick() - R.id.view_brush_menu_empty");
			Message hideMessage = Message.obtain();
			hideMessage.what = 7;
			parentHandler.sendMessage(hideMessage);
			brushType = brushValue.type;
			break;	
		}
		
		listener.onBrushTypeChanged(brushType);
	}
	
	public boolean getUseBigBrush() {
		return useBigBrush;
	}
	
	public boolean getUseFloatingToolBox() {
		return useFloatingToolBox;
	}
	
	public void setUseFloatingToolBox(boolean useFloatingToolBox) {
		this.useFloatingToolBox = useFloatingToolBox;
	}
	
	public void setBrushValue(BrushData value) {
		Log.i(tag, "SetCurrentBrushValue()");
		
		brushValue = value;
		
		// Selects the radio button matching the brush type; a type outside these six leaves the
		// selection as it is. Checking the group this way raises no click, so the listener is not
		// told of the type.
		switch(brushValue.type) {
		case BrushData.TYPE_HIGHLIGHTER :
			brushTypeGroup.check(R.id.radio_highlighter);
			
			break;
		case BrushData.TYPE_PEN :
			brushTypeGroup.check(R.id.radio_pen);
			
			break;
			
		case BrushData.TYPE_BRUSH :
			brushTypeGroup.check(R.id.radio_paint_brush);
			
			break;
			
		case BrushData.TYPE_COLORPENCIL :
			brushTypeGroup.check(R.id.radio_pencil);
			
			break;
			
		case BrushData.TYPE_SPRAY :
			brushTypeGroup.check(R.id.radio_air_brush);
			
			break;

		case BrushData.TYPE_ERASER :
			brushTypeGroup.check(R.id.radio_eraser);
			
			break;
		}
		
		// Inverse of the +1 in onProgressChanged: thickness 1 puts the bar at 0.
		thicknessSeekBar.setProgress(brushValue.thickness - 1);
		transparencySeekBar.setProgress(brushValue.transparency);
	}
	
	public void setThumbThickness(int size) {
		thicknessView.setRadius(size);
		thicknessView.invalidate();
	}
	
	public void setThumbAlpha(int alpha) {
		// Places the alpha in the top byte over white: alpha 128 gives 0x80FFFFFF.
		thicknessView.setColor(alpha << 24 | 0xffffff);
		thicknessView.invalidate();
	}

	public void release() {
		if(context != null) { context = null; }
		if (parentHandler != null) { 
			// Removes every pending callback and message on the parent handler, not only those
			// this menu posted, before dropping it.
			parentHandler.removeCallbacksAndMessages(null);
			parentHandler = null; 
		}
		
		if(screenSize != null) { screenSize = null; }
		if(menuView != null) { removeView(menuView); menuView = null; }
		if(brushValue != null) { brushValue = null; }
		
		if(penButton != null) { penButton.setOnClickListener(null); penButton = null; }
		if(pencilButton != null) { pencilButton.setOnClickListener(null); pencilButton = null; }
		if(paintBrushButton != null) { paintBrushButton.setOnClickListener(null); paintBrushButton = null; }
		if(airBrushButton != null) { airBrushButton.setOnClickListener(null); airBrushButton = null; }
		if(highlighterButton != null) { highlighterButton.setOnClickListener(null); highlighterButton = null; }
		if(eraserButton != null) { eraserButton.setOnClickListener(null); eraserButton = null; }
		
		if (emptyView != null) { emptyView.setOnClickListener(null); emptyView = null; }
		
		if(thicknessSeekBar != null) { thicknessSeekBar.setOnSeekBarChangeListener(null); thicknessSeekBar = null; }
		if(transparencySeekBar != null) { transparencySeekBar.setOnSeekBarChangeListener(null); transparencySeekBar = null; }
		
		if(listener != null) { listener = null; }
		
		if(thicknessView != null) { thicknessView.setOnClickListener(null); thicknessView = null; }
	}
	
	public void setListener(BrushMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the pen button, including the finger button, stores false.
		SharedPreferences prefs = context.getSharedPreferences("etc_setting_preference", 0);
		SharedPreferences.Editor editor = prefs.edit();
		boolean isPen = false;
		switch (checkedId) {
		case R.id.radio_btn_drawing_pen:
			isPen = true;
			break;
		}
		editor.putBoolean("selected_drawing_mode", isPen);
		editor.commit();
		
		if(listener != null) {
			listener.onDrawingModeChanged(isPen);
		}
	}
	
	/**
	 * Goes through the radio group, so when the selection changes onCheckedChanged saves the mode
	 * and notifies the listener.
	 */
	public void setPenDrawingMode(boolean isPen) {
		if (isPen) {
			drawingModeGroup.check(R.id.radio_btn_drawing_pen);
		} else {
			drawingModeGroup.check(R.id.radio_btn_drawing_finger);
		}
	}
}
