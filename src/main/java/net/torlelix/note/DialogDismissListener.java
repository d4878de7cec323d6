/*
 * Button callback that closes the fragment's setting dialog and clears the reference, so later
 * checks see no open dialog.
 */
package net.torlelix.note;

import net.torlelix.note.dialog.ButtonClickListener;

class DialogDismissListener implements ButtonClickListener {

    final NoteListFragment fragment;

    DialogDismissListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onButtonClick() {
        fragment.settingDialog.dismiss();
        fragment.settingDialog = null;
    }

}
