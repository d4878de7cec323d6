/*
 * Handles taps in the font name and font size lists. Each choice is applied to the preview, stored
 * on the menu and shown as the label of its toggle. The toggle is then unchecked and message 5
 * goes to the parent handler.
 */
package net.torlelix.note.menu;

import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torlelix.fxpen.FxUtils;

import net.torlelix.note.R;

class FontItemClickListener implements AdapterView.OnItemClickListener
{
	final TextMenu menu;

	FontItemClickListener(TextMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id)
	{
		switch (av.getId())
		{
		case R.id.list_font_name:
		{
			// pos must index fontNames in the same order the list rows were built from it, or the
			// wrong path is looked up.
			String fontName = menu.fontNames.get(pos);
			String fontPath = menu.fontPaths.get(fontName);
			
			Log.i("TextMenu", "onItemSelected() - R.id.spinner_font_name :: fontName = " + fontName);
			
			menu.preview.setTypeface(Typeface.createFromFile(fontPath));
			menu.fontPath = fontPath;
			
			// The on and off labels are set to the same name, so the label stays the same
			// whichever state the toggle is in.
			menu.fontNameToggle.setTextOn(menu.fontNames.get(pos));
			menu.fontNameToggle.setTextOff(menu.fontNames.get(pos));
			// Unchecking the toggle lets a change listener such as ToggleCheckListener hide the
			// list again.
			menu.fontNameToggle.setChecked(false);
			
			menu.parentHandler.sendEmptyMessage(5);
			break;
		}

		case R.id.list_font_size:
		{
			// The tapped row's text must be a plain integer level, otherwise parseInt throws
			// NumberFormatException. For example, a row reading "3" stores fontSize 3, and the
			// preview gets FxUtils.getSizeForLevel(3) in pixels.
			int fontSize = Integer.parseInt(((TextView) v).getText().toString());
			
			Log.i("TextMenu",	"onItemSelected() - R.id.spinner_font_size :: fontSize = " + fontSize);
			
			menu.preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, FxUtils.getSizeForLevel(fontSize));
			menu.fontSize = fontSize;
			
			// The toggle label comes from fontSizes at the same position, not from the parsed
			// text.
			menu.fontSizeToggle.setTextOn(menu.fontSizes.get(pos));
			menu.fontSizeToggle.setTextOff(menu.fontSizes.get(pos));
			menu.fontSizeToggle.setChecked(false);
			
			menu.parentHandler.sendEmptyMessage(5);
			break;
		}
		}
	}
}
