/*
 * Reacts to the menu's toggle buttons. The font name and size toggles only show or hide their
 * lists and send nothing. The bold, italic and underline toggles store their flag on the menu,
 * rebuild the preview text as HTML and send message 5 to the parent handler.
 */
package net.torlelix.note.menu;

import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import net.torlelix.note.R;

class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final TextMenu menu;

	ToggleCheckListener(TextMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
		case R.id.toggle_font_name:
			if (isChecked)
			{
				menu.fontNameList.setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE also frees the list's layout space, unlike INVISIBLE.
				menu.fontNameList.setVisibility(View.GONE);
			}
			break;

		case R.id.toggle_font_size:
			if (isChecked)
			{
				menu.fontSizeList.setVisibility(View.VISIBLE);
			}
			else
			{
				menu.fontSizeList.setVisibility(View.GONE);
			}
			break;

		case R.id.toggle_bold:
		{
			Log.i("TextMenu", "onCheckedChanged() - R.id.toggle_bold :: " + isChecked);
			// The flag is stored before buildPreviewText runs, so the rebuild sees the new value.
			menu.bold = isChecked;
			// Html.fromHtml turns the markup string into styled text, so the preview shows the
			// styles rather than raw tags.
			menu.preview.setText(Html.fromHtml(menu.buildPreviewText()));
			menu.parentHandler.sendEmptyMessage(5);
			break;
		}

		case R.id.toggle_italic:
		{
			Log.i("TextMenu", "onCheckedChanged() - R.id.toggle_italic :: " + isChecked);
			menu.italic = isChecked;
			menu.preview.setText(Html.fromHtml(menu.buildPreviewText()));
			menu.parentHandler.sendEmptyMessage(5);
			break;
		}

		case R.id.toggle_underline:
		{
			Log.i("TextMenu", "onCheckedChanged() - R.id.toggle_underline :: " + isChecked);
			menu.underline = isChecked;
			menu.preview.setText(Html.fromHtml(menu.buildPreviewText()));
			menu.parentHandler.sendEmptyMessage(5);
			break;
		}
		}
	}
}
