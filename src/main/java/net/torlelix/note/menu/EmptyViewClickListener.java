/*
 * Forwards a click on the text menu's empty view to the menu's parent handler as message 7; clicks
 * from any other view id fall through the switch and do nothing.
 */
package net.torlelix.note.menu;

import android.os.Message;
import android.util.Log;
import android.view.View;

import net.torlelix.note.R;

class EmptyViewClickListener implements View.OnClickListener
{
	final TextMenu menu;

	EmptyViewClickListener(TextMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.view_text_menu_empty:
		{
			Log.i("TextMenu", "onClick() - R.id.view_text_menu_empty");
			
			Message msg = Message.obtain();
			msg.what = 7;
			menu.parentHandler.sendMessage(msg);
			break;
		}
		}
	}
}
