/*
 * Handles message 1 by refreshing the menu's list view and then passing message 5 to the parent
 * handler. Other codes are ignored.
 */
package net.torlelix.note.menu;

import android.os.Handler;
import android.os.Message;

class MenuHandler extends Handler
{
	final TextMenu menu;

	MenuHandler(TextMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		if (msg.what == 1)
		{
			menu.updateListView();
			menu.parentHandler.sendEmptyMessage(5);
		}
	}
}
