/*
 * Built with one note and the dialog that asked about it, so a click always acts on the note
 * captured at creation. On confirm, the dialog is dismissed only after saveThumbnailsToFolder
 * returns.
 */
package net.torlelix.note;

import com.torlelix.fxpen.NoteInfo;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

/**
 * Saves the note's page images through fragment.saveThumbnailsToFolder on confirm. Either
 * button closes the dialog.
 */
class SaveThumbnailConfirmListener implements ConfirmClickListener {

    final NoteListFragment fragment;
    private final NoteInfo note;
    private final ConfirmDialog dialog;

    SaveThumbnailConfirmListener(NoteListFragment aFragment, NoteInfo aNote, ConfirmDialog aDialog) {
        fragment = aFragment;
        note = aNote;
        dialog = aDialog;
    }

    @Override
    public void onPositive() {
        fragment.saveThumbnailsToFolder(note);
        dialog.dismiss();
    }

    @Override
    public void onNegative() {
        dialog.dismiss();
    }

}
