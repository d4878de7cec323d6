/*
 * Maps a tap in a note's setting menu to an action, then closes the setting dialog. The tapped
 * index picks the action, while the note and its pager position are fixed when the menu opens.
 */
package net.torlelix.note;

import android.view.View;

import com.torlelix.fxpen.NoteInfo;

import net.torlelix.note.dialog.ItemClickListener;

class NoteMenuItemListener implements ItemClickListener {

    final NoteListFragment fragment;
    private final NoteInfo note;
    private final int position;

    NoteMenuItemListener(NoteListFragment aFragment, NoteInfo aNote, int aPosition) {
        fragment = aFragment;
        note = aNote;
        position = aPosition;
    }

    @Override
    public void onItemClick(View view, int position) {
        // List mode 1 has a two-item menu: index 0 saves the thumbnail and any other index deletes
        // the note.
        if(fragment.listMode == 1) {
            if (position == 0) {
                fragment.showSaveThumbnailDialog(note);
            } else {
                fragment.showDeleteDialog(note.noteName, this.position);
            }
        } else {
            switch (position) {
                case 0:
                    fragment.showRenameDialog(note.noteName, this.position);
                    break;
                case 1:
                    // The note name is stored on the fragment before pickImage and captureImage,
                    // which take no note argument.
                    fragment.coverNoteName = note.noteName;
                    fragment.pickImage();
                    break;
                case 2:
                    fragment.coverNoteName = note.noteName;
                    fragment.captureImage();
                    break;
                case 3:
                    fragment.showSaveThumbnailDialog(note);
                    break;
                case 4:
                    fragment.showDeleteDialog(note.noteName, this.position);
                    break;
            }
        }
        // Runs after every index, including ones no case matches.
        fragment.settingDialog.dismiss();
        fragment.settingDialog = null;
    }
}
