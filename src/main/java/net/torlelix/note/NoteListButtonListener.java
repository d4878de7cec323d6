/*
 * Click listener that passes a click on to the fragment's activity through onActionButtonClick,
 * and does nothing while the fragment has no activity.
 */
package net.torlelix.note;

import android.view.View;

class NoteListButtonListener implements View.OnClickListener {

    final NoteListFragment fragment;

    NoteListButtonListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onClick(View view) {
        if(fragment.activity != null) {
            fragment.activity.onActionButtonClick();
        }
    }
}
