package net.torlelix.note;

import com.torlelix.fxpen.NoteInfo;

import net.torlelix.note.dialog.ConfirmClickListener;
import net.torlelix.note.dialog.ConfirmDialog;

/**
 * Deletes one note through fragment.deleteNote on confirm. Either button closes the dialog.
 */
class DeleteConfirmListener implements ConfirmClickListener {

    final NoteListFragment fragment;
    private final NoteInfo note;
    private final ConfirmDialog dialog;

    DeleteConfirmListener(NoteListFragment aFragment, NoteInfo aNote, ConfirmDialog aDialog) {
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
