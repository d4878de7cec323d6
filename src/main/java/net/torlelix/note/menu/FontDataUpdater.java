/*
 * Scans the system fonts into the menu's name-to-path map, then rebuilds the name list from the
 * map's keys in iteration order, so list positions line up with that order. It then sends message
 * 1, the code MenuHandler answers by refreshing the list view.
 */
package net.torlelix.note.menu;

import android.util.Log;

import com.torlelix.fxpen.FontScanner;

import java.util.ArrayList;
import java.util.Iterator;

class FontDataUpdater implements Runnable
{
	final TextMenu menu;

	FontDataUpdater(TextMenu menu)
	{
		this.menu = menu;
	}

	@Override
	public void run()
	{
		Log.i("TextMenu", "UpdateFontData() - run()");
		
		menu.fontPaths = FontScanner.scanSystemFonts();
		menu.fontNames = new ArrayList<String>();
		
		Iterator<String> iter = menu.fontPaths.keySet().iterator();
		while (iter.hasNext())
		{
			menu.fontNames.add(iter.next());
		}

		// Without a handler the two collections are still replaced, but nothing is told to
		// refresh.
		if (menu.handler != null)
		{
			menu.handler.sendEmptyMessage(1);
		}
	}
}
