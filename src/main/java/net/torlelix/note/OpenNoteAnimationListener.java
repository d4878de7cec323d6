/*
 * Plays the open-note animation, then starts CanvasActivity for the chosen note. At the start it
 * closes the options menu, stops pager touch and hides the real thumbnail. At the end it launches
 * the activity with the list mode, book name and page as extras, then restores the thumbnail and
 * touch.
 */
package net.torlelix.note;

import android.content.Intent;
import android.view.animation.Animation;
import android.widget.ImageView;

class OpenNoteAnimationListener implements Animation.AnimationListener {

    final NoteListFragment fragment;
    private final ImageView thumbnail;
    private final String bookName;
    private final int page;

    OpenNoteAnimationListener(NoteListFragment aFragment, ImageView aThumbnail, String aBookName, int aPage) {
        fragment = aFragment;
        thumbnail = aThumbnail;
        bookName = aBookName;
        page = aPage;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.getActivity().closeOptionsMenu();

        fragment.viewPager.setTouchEnabled(false);
        thumbnail.setAlpha(0.0f);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        final Intent intent = new Intent(fragment.getActivity(), CanvasActivity.class);
        intent.putExtra("extra_note_type", fragment.listMode);
        intent.putExtra("book", bookName);
        intent.putExtra("page", page);
        fragment.startActivity(intent);
        thumbnail.setAlpha(1.0f);

        fragment.viewPager.setTouchEnabled(true);
    }

}
