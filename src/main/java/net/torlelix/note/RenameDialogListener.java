/*
 * Handles the rename dialog for a note folder in the current list mode. The positive button checks
 * the new name, renames the folder on disk and updates the pager item. The dialog stays open with
 * the old name restored when the new name is empty, already taken or the rename fails.
 */
package net.torlelix.note;

import android.widget.Toast;

import java.io.File;

import net.torlelix.note.dialog.EditDialogListener;
import net.torlelix.note.dialog.EditTextDialog;

class RenameDialogListener implements EditDialogListener {

    final NoteListFragment fragment;
    private final String bookName;
    private final EditTextDialog dialog;
    private final int noteIndex;

    RenameDialogListener(NoteListFragment aFragment, String aBookName, EditTextDialog aDialog, int aPosition) {
        fragment = aFragment;
        bookName = aBookName;
        dialog = aDialog;
        noteIndex = aPosition;
    }

    @Override
    public void onPositive() {
        String oldName = bookName;
        String newName = dialog.getEditText();

        if(newName.length() != 0) {
            String rootDir = NoteUtils.getNoteRootDir(fragment.getActivity(), fragment.listMode);
            // listFiles gives null if the root folder can't be read; the check then finds no
            // clash, and renameTo decides.
            File[] noteDirs = new File(rootDir).listFiles();
            boolean canUseName = true;
            if(noteDirs != null) {
                for(File dir : noteDirs) {
                    // Only directories count, and equals is case-sensitive, so renaming to "Notes"
                    // while "notes" exists passes this check.
                    if(dir.isDirectory() && dir.getName().equals(newName)) {
                        canUseName = false;
                        break;
                    }

                }
            }
            if(canUseName) {
                if(new File(rootDir + File.separator + oldName).renameTo(new File(rootDir + File.separator + newName))) {
                    // The adapter entry at noteIndex gets the new name in memory as well as on
                    // disk before the refresh.
                    fragment.pagerAdapter.getNote(noteIndex).name = newName;
                    fragment.pagerAdapter.refresh();
                    dialog.dismiss();
                } else {
                    dialog.setEditText(oldName);
                }
            } else {
                dialog.setEditText(oldName);
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.error_type_exist_same_title), Toast.LENGTH_SHORT).show();
            }
        } else {
            dialog.setEditText(oldName);
        }
    }

    @Override
    public void onNegative() {
        dialog.dismiss();
    }

}
