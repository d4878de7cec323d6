package net.torlelix.note;

import android.view.MenuItem;

import com.torlelix.fxpen.LogFlags;

import net.torlelix.note.dialog.ActionCallback;
import net.torlelix.note.dialog.SelectModeDialog;

class MenuItemCheckListener implements ActionCallback {

    final NoteListFragment fragment;
    private final SelectModeDialog dialog;
    private final MenuItem menuItem;

    MenuItemCheckListener(NoteListFragment aFragment, SelectModeDialog aDialog, MenuItem aMenuItem) {
        fragment = aFragment;
        dialog = aDialog;
        menuItem = aMenuItem;
    }

    @Override
    public void onAction() {
        // The saved mode result sets both the menu icon and finger drawing. The options menu is
        // then rebuilt and the dialog closed.
        boolean result = dialog.saveSelectedMode();
        fragment.setMenuIcon(result, menuItem);
        LogFlags.setPenDrawingMode(result);
        dialog.refreshList();
        fragment.getActivity().invalidateOptionsMenu();
        dialog.dismiss();
    }

}
