/*
 * Confirm-dialog callbacks for deleting a note: the positive button removes the note's folder, its
 * store entry and its pager item, and either button closes the dialog.
 */
package net.torlelix.note;

import android.util.Log;

import com.torlelix.fxpen.StorageManager;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

class DeleteNoteConfirmListener implements ConfirmClickListener {

    final NoteListFragment fragment;
    private final ConfirmDialog dialog;
    private final String bookName;
    private final int position;

    DeleteNoteConfirmListener(NoteListFragment aFragment, String aBookName, int aPosition, ConfirmDialog aDialog) {
        fragment = aFragment;
        bookName = aBookName;
        position = aPosition;
        dialog = aDialog;
    }

    @Override
    public void onPositive() {
        String noteDir = NoteUtils.getNoteFilePath(fragment.getActivity(), fragment.listMode, bookName);
        if (StorageManager.directoryExists(noteDir)) {
            StorageManager.deleteDirectoryRecursive(noteDir);
            // The note is fetched from the adapter before refresh() so that position still points
            // at the note being deleted.
            fragment.noteStore.removeNote(fragment.listMode, fragment.pagerAdapter.getNote(position));
            fragment.pagerAdapter.refresh();
            // Shows the previous page, clamped at 0: deleting at position 3 moves to 2, and
            // deleting at position 0 stays on 0.
            int moveTo = position - 1;
            if(moveTo < 0) {
                moveTo = 0;
            }
            fragment.viewPager.moveToPage(moveTo, false);
        } else {
            Log.e("NoteListFragment", "There are no data path");
        }
        dialog.dismiss();
    }

    @Override
    public void onNegative() {
        dialog.dismiss();
    }

}
