/*
 * Applies the pen drawing mode chosen in a SelectModeDialog when its action fires. The saved mode
 * is passed to LogFlags and the canvas, and the menu icon is updated. The dialog list is then
 * refreshed, the options menu rebuilt and the dialog closed.
 */
package net.torlelix.note;

import android.view.MenuItem;

import com.torlelix.fxpen.LogFlags;

import net.torlelix.note.dialog.ActionCallback;
import net.torlelix.note.dialog.SelectModeDialog;

class CanvasMenuListener implements ActionCallback {
	final CanvasActivity canvas;
	private final SelectModeDialog menuDialog;
	private final MenuItem menuItem;

	CanvasMenuListener(CanvasActivity ca, SelectModeDialog smd, MenuItem mi) {
		canvas = ca;

		menuDialog = smd;
		menuItem = mi;
	}

	@Override
	public void onAction() {
		boolean mode = menuDialog.saveSelectedMode();
		LogFlags.setPenDrawingMode(mode);

		canvas.updatePenDrawingMode(mode);
		canvas.setMenuIcon(mode, menuItem);

		menuDialog.refreshList();

		// The options menu is rebuilt only after the icon is set, and the dialog is dismissed
		// last.
		canvas.invalidateOptionsMenu();
		menuDialog.dismiss();
	}
}
