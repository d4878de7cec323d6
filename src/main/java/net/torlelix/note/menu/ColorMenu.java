/*
 * A color picker panel. It offers ten fixed chips, ten recent-color chips and three HSV seek bars,
 * and reports changes to a parent Handler. The constructor inflates the layout, restores the last
 * color and selected chip from SharedPreferences, and moves the bars to match. Chip clicks and bar
 * drags update the shared `color` and `hsv` fields and the preview swatch. hideMenu and setColor
 * push a new color onto the front of the history and send message code 4 when the color changed.
 * setParentHandler must come before any call that sends a message, and release nulls the views and
 * preferences, so the object cannot be used after it.
 */
package net.torlelix.note.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import net.torlelix.note.R;

public class ColorMenu extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private final String TAG = "ColorMenu"; 
	
	private Context context;
	private Handler parentHandler;
	private Point displaySize;
	
	private View inflatedView;
	private View emptyView;
	private LinearLayout menuLayout;
	
	private ImageView prevColorView;
	private ImageView selectColorView;
	private SeekBar hueSeekBar;
	private SeekBar saturationSeekBar;
	private SeekBar brightnessSeekBar;
	
	/**
	 * The color currently chosen in the panel; every chip click, bar drag and setColor writes it.
	 */
	private int color;
	/**
	 * The color before the current edit: snapshotted by showMenu, or the old color in setColor;
	 * compared with `color` to decide history updates and notifications.
	 */
	private int previousColor;
	/**
	 * Shared HSV buffer: hue in degrees 0..360, saturation and value in 0..1, kept in step with
	 * the three bars.
	 */
	private float hsv[] = new float[3];
	
	/**
	 * Seven stops running red, yellow, green, cyan, blue, magenta and back to red, so the hue
	 * bar's left-to-right gradient spans hue 0..360 with red at both ends.
	 */
	private final int hueColors[] = 
		{
			Color.argb(255, 255,   0,   0),
			Color.argb(255, 255, 255,   0),
			Color.argb(255,   0, 255,   0),
			Color.argb(255,   0, 255, 255),
			Color.argb(255,   0,   0, 255),
			Color.argb(255, 255,   0, 255),
			Color.argb(255, 255,   0,   0)
		};
	
	private final int brightnessColors[] =
	{
		Color.argb(255, 0, 0, 0),
		Color.argb(255, 255, 255, 255)
	};
	
	/**
	 * Indexed in step with standardColorIds; index 0 is white and gets its own overlay image, and
	 * index 1 is the default chip when no chip was saved.
	 */
	private final int standardColors[] =
	{
		Color.argb(255, 255, 255, 255),
		Color.argb(255, 244,  86,  77),
		Color.argb(255, 241, 145,  79),
		Color.argb(255, 255, 195,  54),
		Color.argb(255, 180, 185,  83),
		Color.argb(255,  86, 167,  46),
		Color.argb(255, 120, 203, 213),
		Color.argb(255,  55, 150, 226),
		Color.argb(255, 142, 118, 204),
		Color.argb(255,   0,   0,   0)
	};
	
	/**
	 * Recent colors, newest in slot 0; a value of 0 marks an empty slot, which is shown greyed and
	 * disabled.
	 */
	private int[] colorHistory =
	{
		0, 0, 0, 0, 0,
		0, 0, 0, 0, 0	
	};
	
	private final int[] standardColorIds =
	{
		R.id.image_standard_color_0,
		R.id.image_standard_color_1,
		R.id.image_standard_color_2,
		R.id.image_standard_color_3,
		R.id.image_standard_color_4,
		R.id.image_standard_color_5,
		R.id.image_standard_color_6,
		R.id.image_standard_color_7,
		R.id.image_standard_color_8,
		R.id.image_standard_color_9
	};
	
	private final int[] historyColorIds =
	{
		R.id.image_color_history_0,
		R.id.image_color_history_1,
		R.id.image_color_history_2,
		R.id.image_color_history_3,
		R.id.image_color_history_4,
		R.id.image_color_history_5,
		R.id.image_color_history_6,
		R.id.image_color_history_7,
		R.id.image_color_history_8,
		R.id.image_color_history_9
	};
	
	private GradientDrawable hueDrawable;
	private GradientDrawable saturationDrawable;
	private GradientDrawable brightnessDrawable;
	/**
	 * Eight values, an x and y radius for each of the four corners, giving every bar gradient
	 * 24-pixel rounded ends.
	 */
	private final float cornerRadii[] = new float[] { 24.0f, 24.0f, 24.0f, 24.0f, 24.0f, 24.0f, 24.0f, 24.0f };
	
	/**
	 * The chip that shows the selection overlay, or null once the user has dragged a bar.
	 */
	private ImageView selectedChip;
	private ImageView standardColorViews[] = new ImageView[10];
	private ImageView historyColorViews[] = new ImageView[10];
	
	private SharedPreferences prefs;
	
	public ColorMenu(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		
		Log.i(TAG,"ColorMenu(Context context, AttributeSet attrs)");
		this.context = context;
		
		hueDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
		hueDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		hueDrawable.setCornerRadii(cornerRadii);
		
		saturationDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Color.GRAY, Color.RED });
		saturationDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		saturationDrawable.setCornerRadii(cornerRadii);
		
		brightnessDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, brightnessColors);
		brightnessDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		brightnessDrawable.setCornerRadii(cornerRadii);
		
		this.initLayout();		
		// initLayout must run first because it assigns prefs; if no color was saved, the app's
		// main color resource is used.
		this.color = prefs.getInt("last_color", this.context.getResources().getColor(R.color.main_color_value));
		
		// Moves the bars to the restored color and fills hsv from it.
		this.syncSeekBars();
		
		// Saved chip code: -1 means none, 0-9 a standard chip, 10-19 a history chip, so 13
		// restores history chip 3.
		int standardColorChipIndex = prefs.getInt("last_color_chip", -1);
		
		if(standardColorChipIndex == -1)
		{
			selectedChip = standardColorViews[1];
		}
		else
		{
			// 0-9: standard chips, 10-19: history chips
			if(standardColorChipIndex >= 10)	
				selectedChip = historyColorViews[standardColorChipIndex % 10];
			else								
				selectedChip = standardColorViews[standardColorChipIndex % 10];
		}

		selectedChip.setImageResource(R.drawable.suboption_color_sel);
		
		// Both previews start on the restored color, so nothing shows as changed yet.
		prevColorView.setBackgroundColor(this.color);
		selectColorView.setBackgroundColor(this.color);
	}
	
	
	private void initLayout()
	{
		Log.i(TAG,"InitLayout()");
		
		displaySize = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
		
		// Inflated without attaching, then added explicitly; release later removes this same view.
		inflatedView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_menu_color, this, false);
		this.addView(inflatedView);
		
		hueSeekBar = (SeekBar) this.findViewById(R.id.seekbar_hue);
		hueSeekBar.setProgressDrawable(hueDrawable);
		// Hue progress is whole degrees; the other two bars keep the SeekBar default maximum of
		// 100 and are read as progress / 100.
		hueSeekBar.setMax(360);
		hueSeekBar.setOnSeekBarChangeListener(this);
		
		saturationSeekBar = (SeekBar) this.findViewById(R.id.seekbar_saturation);
		saturationSeekBar.setProgressDrawable(saturationDrawable);
		saturationSeekBar.setOnSeekBarChangeListener(this);
		
		brightnessSeekBar = (SeekBar) this.findViewById(R.id.seekbar_brightness);
		brightnessSeekBar.setProgressDrawable(brightnessDrawable);
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		
		selectColorView = (ImageView) this.findViewById(R.id.image_selectColor);
		selectColorView.setImageResource(R.drawable.suboption_color_default);
		
		prevColorView = (ImageView) this.findViewById(R.id.image_prevColor);
		prevColorView.setImageResource(R.drawable.suboption_color_default);
		
		menuLayout = (LinearLayout) this.findViewById(R.id.layout_color_menu);
		// Holds the history slots plus "last_color" and "last_color_chip", which release writes.
		prefs = this.context.getSharedPreferences("color_history", Context.MODE_PRIVATE);
		
		for(int i=0; i<10 ; i++)
		{
			standardColorViews[i] = (ImageView) this.findViewById(standardColorIds[i]);
			standardColorViews[i].setBackgroundColor(standardColors[i]);
			
			if(i == 0)
				standardColorViews[i].setImageResource(R.drawable.suboption_color_white);
			else 
				standardColorViews[i].setImageResource(R.drawable.suboption_color_default);
			
			standardColorViews[i].setOnClickListener(this);
			
			historyColorViews[i] = (ImageView) this.findViewById(historyColorIds[i]);			
			// A missing key reads as 0, which is treated as an empty slot.
			int colorFromPrefs = prefs.getInt("color_history_" + i, 0);
			
			if(colorFromPrefs == 0)		// empty history slot
			{
				historyColorViews[i].setBackgroundColor(Color.argb(255, 250, 250, 250));
				historyColorViews[i].setImageResource(R.drawable.suboption_color_disable);			
				// A disabled view delivers no clicks, so an empty slot cannot be chosen as a
				// color.
				historyColorViews[i].setEnabled(false);
			}
			else
			{
				historyColorViews[i].setBackgroundColor(colorFromPrefs);
				historyColorViews[i].setImageResource(R.drawable.suboption_color_default);
			}
			
			historyColorViews[i].setOnClickListener(this);
			colorHistory[i] = colorFromPrefs;
		}
		
		emptyView = this.findViewById(R.id.view_color_menu_empty);
		emptyView.setOnClickListener(this);
	}
	
	public void setParentHandler(Handler parentHandler)
	{
		Log.i(TAG,"SetParentHandler()");
		this.parentHandler = parentHandler;
	}
	

	/**
	 * Leaves previousColor untouched, so the history changes only when the menu is hidden or
	 * setColor runs.
	 */
	private void selectColor(int argbColor, ImageView clickedColorImage)
	{
		this.color = argbColor;
		this.highlightChip(clickedColorImage);
		this.selectColorView.setBackgroundColor(this.color);
		// Run last so the bars and the saturation gradient follow the chosen chip.
		this.syncSeekBars();
	}
	
	public LinearLayout getMenuLayout()
	{
		return this.menuLayout;
	}

	
	@Override
	public void onClick(View view)
	{
		// Each chip id maps to the same index in its color array; history colors are read at click
		// time, so a chip always yields the slot currently drawn on it.
		switch(view.getId())
		{
			case R.id.image_standard_color_0:
				Log.i(TAG,"onClick() - R.id.image_standard_color_0");
				this.selectColor(standardColors[0], (ImageView) view);
				break;
			case R.id.image_standard_color_1:
				Log.i(TAG,"onClick() - R.id.image_standard_color_1");
				this.selectColor(standardColors[1], (ImageView) view);
				break;
			case R.id.image_standard_color_2:
				Log.i(TAG,"onClick() - R.id.image_standard_color_2");
				this.selectColor(standardColors[2], (ImageView) view);
				break;
			case R.id.image_standard_color_3:
				Log.i(TAG,"onClick() - R.id.image_standard_color_3");
				this.selectColor(standardColors[3], (ImageView) view);
				break;
			case R.id.image_standard_color_4:
				Log.i(TAG,"onClick() - R.id.image_standard_color_4");
				this.selectColor(standardColors[4], (ImageView) view);
				break;
			case R.id.image_standard_color_5:
				Log.i(TAG,"onClick() - R.id.image_standard_color_5");
				this.selectColor(standardColors[5], (ImageView) view);
				break;
			case R.id.image_standard_color_6:
				Log.i(TAG,"onClick() - R.id.image_standard_color_6");
				this.selectColor(standardColors[6], (ImageView) view);
				break;
			case R.id.image_standard_color_7:
				Log.i(TAG,"onClick() - R.id.image_standard_color_7");
				this.selectColor(standardColors[7], (ImageView) view);
				break;
			case R.id.image_standard_color_8:
				Log.i(TAG,"onClick() - R.id.image_standard_color_8");
				this.selectColor(standardColors[8], (ImageView) view);
				break;
			case R.id.image_standard_color_9:
				Log.i(TAG,"onClick() - R.id.image_standard_color_9");
				this.selectColor(standardColors[9], (ImageView) view);
				break;
			case R.id.image_color_history_0:
				Log.i(TAG,"onClick() - R.id.image_color_history_0");
				this.selectColor(colorHistory[0], (ImageView) view);
				break;
			case R.id.image_color_history_1:
				Log.i(TAG,"onClick() - R.id.image_color_history_1");
				this.selectColor(colorHistory[1], (ImageView) view);
				break;
			case R.id.image_color_history_2:
				Log.i(TAG,"onClick() - R.id.image_color_history_2");
				this.selectColor(colorHistory[2], (ImageView) view);
				break;
			case R.id.image_color_history_3:
				Log.i(TAG,"onClick() - R.id.image_color_history_3");
				this.selectColor(colorHistory[3], (ImageView) view);
				break;
			case R.id.image_color_history_4:
				Log.i(TAG,"onClick() - R.id.image_color_history_4");
				this.selectColor(colorHistory[4], (ImageView) view);
				break;
			case R.id.image_color_history_5:
				Log.i(TAG,"onClick() - R.id.image_color_history_5");
				this.selectColor(colorHistory[5], (ImageView) view);
				break;
			case R.id.image_color_history_6:
				Log.i(TAG,"onClick() - R.id.image_color_history_6");
				this.selectColor(colorHistory[6], (ImageView) view);
				break;
			case R.id.image_color_history_7:
				Log.i(TAG,"onClick() - R.id.image_color_history_7");
				this.selectColor(colorHistory[7], (ImageView) view);
				break;
			case R.id.image_color_history_8:
				Log.i(TAG,"onClick() - R.id.image_color_history_8");
				this.selectColor(colorHistory[8], (ImageView) view);
				break;
			case R.id.image_color_history_9:
				Log.i(TAG,"onClick() - R.id.image_color_history_9");
				this.selectColor(colorHistory[9], (ImageView) view);
				break;
			case R.id.view_color_menu_empty:
				Log.i(TAG,"onClick() - R.id.view_color_menu_empty");
				// Sends code 7 to the parent; parentHandler must already be set, or this throws.
				Message msg = Message.obtain();
				msg.what = 7;
				parentHandler.sendMessage(msg);
				break;
		}
	}

	
	/**
	 * A dragged bar means no chip matches any more. The current chip's overlay is restored (the
	 * white variant for chip 0) and the selection is cleared, which release later saves as -1.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		Log.i(TAG,"onStartTrackingTouch()");
		if(selectedChip != null)
		{
			if(selectedChip.equals(standardColorViews[0]))	selectedChip.setImageResource(R.drawable.suboption_color_white);
			else											selectedChip.setImageResource(R.drawable.suboption_color_default);
			selectedChip = null;
		}
	}

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags are handled; the setProgress calls in syncSeekBars arrive with fromUser
		// false and so do not rewrite hsv while it is being synced.
		if(fromUser)
		{
			switch(seekBar.getId())
			{
				case R.id.seekbar_hue:
					Log.i(TAG,"onProgressChanged() - R.id.seekbar_hue : progress = " + progress);
					// The saturation bar's end color becomes the pure hue at full saturation and
					// value, e.g. progress 120 gives green. The drawable is set again because
					// older platforms replace it with a new object.
					this.setSaturationEndColor(Color.HSVToColor(new float[]{progress, 1, 1}));
					this.saturationSeekBar.setProgressDrawable(saturationDrawable);
					hsv[0] = progress; 
					color = Color.HSVToColor(hsv);
					this.selectColorView.setBackgroundColor(color);
					break;
				case R.id.seekbar_saturation:
					Log.i(TAG,"onProgressChanged() - R.id.seekbar_saturation : progress = " + progress);
					// Maps progress 0..100 to 0..1, e.g. 50 gives 0.5; brightness below works the
					// same way.
					hsv[1] = (progress / 100.0f);
					color = Color.HSVToColor(hsv);
					this.selectColorView.setBackgroundColor(color);
					break;
				case R.id.seekbar_brightness:
					Log.i(TAG,"onProgressChanged() - R.id.seekbar_brightness : progress = " + progress);
					hsv[2] = (progress / 100.0f);
					color = Color.HSVToColor(hsv);
					this.selectColorView.setBackgroundColor(color);
					break;				
			}
		}
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		Log.i(TAG,"onStopTrackingTouch()");
		// Rebuilds hsv from all three bars. Fractions that colorToHSV left in hsv are dropped,
		// e.g. hue 210.7 becomes 210, so the stored color matches the bar positions exactly.
		hsv[0] = hueSeekBar.getProgress();
		hsv[1] = saturationSeekBar.getProgress() / 100.0f;
		hsv[2] = brightnessSeekBar.getProgress() / 100.0f;
		this.color = Color.HSVToColor(hsv);
	}
	
	
	public int getColor()
	{
		return this.color;
	}
	
	
	/**
	 * Restores the old chip's normal overlay, the white one for chip 0, before marking the new
	 * chip. This keeps exactly one chip marked.
	 */
	private void highlightChip(ImageView highlightColor)
	{
		if(selectedChip != null)
		{
			if(selectedChip.equals(standardColorViews[0]))	selectedChip.setImageResource(R.drawable.suboption_color_white);
			else											selectedChip.setImageResource(R.drawable.suboption_color_default);
		}
		
		selectedChip = highlightColor;		
		selectedChip.setImageResource(R.drawable.suboption_color_sel);
	}
	
	public void showMenu()
	{
		this.setVisibility(VISIBLE);
		
		// Snapshot used by hideMenu to tell whether the user changed the color while the panel was
		// open.
		previousColor = this.color;
	}
	
	public void hideMenu()
	{		
		this.setVisibility(GONE);
		
		// Both previews now show the final color, which becomes the "previous" one for the next
		// opening.
		prevColorView.setBackgroundColor(this.color);
		selectColorView.setBackgroundColor(this.color);
		
		boolean foundColorHistory = false;
		for(int i=0 ; i<10 ; i++)
		{
			if (colorHistory[i] == this.color)
			{
				foundColorHistory = true;
				break;
			}
		}
		
		// A color is added only if it changed and is not already in the history, so reopening and
		// closing without edits adds nothing.
		if((previousColor != this.color) && (foundColorHistory == false))
		{
			int[] newColorHistory = new int[10];
			// Shifts slots 0..8 into 1..9 and drops the oldest. For example, [A, B, 0, ...] with
			// new color C becomes [C, A, B, 0, ...].
			System.arraycopy(colorHistory, 0, newColorHistory, 1, 9);
			colorHistory = newColorHistory;				
			colorHistory[0] = this.color;
			
			// Redraws every slot, re-enabling any slot that was empty and now holds a color.
			for(int i=0; i<10 ; i++)
			{
				if(colorHistory[i] == 0)
				{
					historyColorViews[i].setBackgroundColor(Color.argb(255, 250, 250, 250));
					historyColorViews[i].setImageResource(R.drawable.suboption_color_disable);
					historyColorViews[i].setEnabled(false);
				}
				else  
				{
					historyColorViews[i].setBackgroundColor(colorHistory[i]);
					historyColorViews[i].setImageResource(R.drawable.suboption_color_default);
					historyColorViews[i].setEnabled(true);
				}
			}
		}
			
		if(this.color != previousColor)
	    {
			// Notifies the parent with code 4 only on a real change; the history itself is not
			// persisted until saveColorHistory runs.
			parentHandler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Writes all ten slots under the same keys initLayout reads. It must run before release, which
	 * nulls prefs and colorHistory.
	 */
	public void saveColorHistory()
	{
		SharedPreferences.Editor edit = prefs.edit(); 
		for(int i=0 ; i<10 ; i++)
			edit.putInt("color_history_" + i, colorHistory[i]);
		// commit writes synchronously, so the history is on disk when this returns.
		edit.commit();
	}
	
	private void syncSeekBars()
	{
		// Fills the shared hsv from the current color before the bars are moved.
		Color.colorToHSV(color, hsv);
		
		this.hueSeekBar.setProgress((int) hsv[0]);
		
		this.setSaturationEndColor(Color.HSVToColor(new float[]{(int) hsv[0], 1, 1}));
		this.saturationSeekBar.setProgressDrawable(saturationDrawable);
		
		// Scales 0..1 to 0..100 and truncates, e.g. saturation 0.456 gives progress 45.
		this.saturationSeekBar.setProgress((int) (hsv[1] * 100));		
		this.brightnessSeekBar.setProgress((int) (hsv[2] * 100));
	}
	
	
	public void release()
	{
		// Counts through the standard chips, then continues through the history chips, producing
		// the 0-19 code the constructor decodes.
		int chipIndex = 0;
		
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("last_color", this.color);
			
			if(selectedChip != null)
			{
				// 0-9: standard chips, 10-19: history chips
				for(int i=0; i<10 ; i++)
				{
					if(selectedChip.equals(standardColorViews[i]))
					{
				       	edit.putInt("last_color_chip", chipIndex);
						break;
					}
					
					chipIndex++;
				}
				
				// Reaching 10 means the selection is not a standard chip, so counting continues
				// from 10 over the history chips, e.g. history chip 2 saves as 12.
				if(chipIndex == 10)
				{
					for(int i=0; i<10 ; i++)
					{
						if(selectedChip.equals(historyColorViews[i]))
				       	{
				       		edit.putInt("last_color_chip", chipIndex);
				        	break;
				       	}
					
						chipIndex++;
					}
				}
			}
			else
			{
				edit.putInt("last_color_chip", -1);
			}
			
			edit.commit();
			// Nulling prefs makes a second release skip the save.
			prefs = null;
		}
		
		// From here every reference, listener and progress drawable is dropped, and the inflated
		// view is removed from this layout.
		if(parentHandler != null)	parentHandler = null;
		
		if(colorHistory != null)
		{
			colorHistory = null;
		}
		
		if(selectedChip != null)
		{
			selectedChip.setImageDrawable(null);
			selectedChip = null;
		}
		
		for(int i=0 ; i<10 ; i++)
		{
			if(historyColorViews[i] != null)
			{
				historyColorViews[i].setImageDrawable(null);
				historyColorViews[i] = null;
			}
			
			if(standardColorViews[i] != null)
			{
				standardColorViews[i].setImageDrawable(null);
				standardColorViews[i] = null;
			}
		}
		
		if(prevColorView != null)
		{
			prevColorView.setImageDrawable(null); 
			prevColorView = null;
		}
		
		if(selectColorView != null)
		{
			selectColorView.setImageDrawable(null);
			selectColorView = null;
		}
		
		if(hueSeekBar != null)
		{
			hueSeekBar.setProgressDrawable(null);
			hueSeekBar.setOnSeekBarChangeListener(null);
			hueSeekBar = null;
		}
		
		if(saturationSeekBar != null)
		{
			saturationSeekBar.setProgressDrawable(null);
			saturationSeekBar.setOnSeekBarChangeListener(null);
			saturationSeekBar = null;
		}
		
		if(brightnessSeekBar != null)
		{
			brightnessSeekBar.setProgressDrawable(null);
			brightnessSeekBar.setOnSeekBarChangeListener(null);
			brightnessSeekBar = null;
		}
		
		if(hueDrawable != null)
		{
			hueDrawable.clearColorFilter();
			hueDrawable = null;
		}
		
		if(saturationDrawable != null)
		{
			saturationDrawable.clearColorFilter();
			saturationDrawable = null;
		}
		
		if(brightnessDrawable != null)
		{
			brightnessDrawable.clearColorFilter();
			brightnessDrawable = null;
		}
		
		if(emptyView != null)		emptyView = null;
		if(menuLayout != null)		menuLayout = null;
		
		if(inflatedView != null)
		{
			removeView(inflatedView);
			inflatedView = null;
		}
		
		if(displaySize != null)		displaySize = null;
	}
	
	/**
	 * On Jelly Bean and later, GradientDrawable.setColors changes the existing drawable in place.
	 * On older versions a new drawable is built, which is why callers pass saturationDrawable to
	 * the bar again afterwards.
	 */
	@SuppressLint("NewApi")
	public void setSaturationEndColor(int endColor)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{	
			saturationDrawable.setColors(new int[] { Color.GRAY, endColor });
		}
		else
		{
			if(saturationDrawable != null)
			{
				saturationDrawable.clearColorFilter();
				saturationDrawable = null;
			}
			
			saturationDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Color.GRAY, endColor });
			saturationDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			saturationDrawable.setCornerRadii(cornerRadii);
		}
	}
	
	/**
	 * Sets the color from outside; previousColor becomes the color held before this call, not the
	 * snapshot taken by showMenu.
	 */
	public void setColor(int color)
	{

		this.previousColor = this.color;
		this.color = color;
		
		this.selectColorView.setBackgroundColor(this.color);
		this.syncSeekBars();
		
		boolean foundColorHistory = false;
		// If the color is already in the history, that history chip is highlighted and no new
		// entry is added.
		for(int i=0 ; i<10 ; i++)
			if (this.colorHistory[i] == this.color)
			{
				this.highlightChip(historyColorViews[i]);
				foundColorHistory = true;
				break;
			}

		// Same shift-and-redraw as hideMenu: the new color goes into slot 0 and the oldest slot is
		// dropped.
		if((previousColor != this.color) && (foundColorHistory == false))
		{
			int[] newColorHistory = new int[10];
			System.arraycopy(colorHistory, 0, newColorHistory, 1, 9);
			colorHistory = newColorHistory;				
			colorHistory[0] = this.color;
			
			for(int i=0; i<10 ; i++)
			{
				if(colorHistory[i] == 0)
				{
					historyColorViews[i].setBackgroundColor(Color.argb(255, 250, 250, 250));
					historyColorViews[i].setImageResource(R.drawable.suboption_color_disable);
					historyColorViews[i].setEnabled(false);
				}
				else  
				{
					historyColorViews[i].setBackgroundColor(colorHistory[i]);
					historyColorViews[i].setImageResource(R.drawable.suboption_color_default);
					historyColorViews[i].setEnabled(true);
				}
			}
		}
			
		// Sends code 4 when the color differs from the old one, so parentHandler must be set
		// before calling.
		if(this.color != previousColor)
		{
			parentHandler.sendEmptyMessage(4);
		}
	}
}
