/*
 * Drives the fade-in of the fake note view after a note is created. Pager touch is off while the
 * animation runs, and the fake view is hidden shortly after it ends.
 */
package net.torlelix.note;

import android.view.View;
import android.view.animation.Animation;

class FadeInAnimationListener implements Animation.AnimationListener {

    final NoteListFragment fragment;

    FadeInAnimationListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.viewPager.setTouchEnabled(false);
        if(fragment.fakeViewLayout.getVisibility() != View.VISIBLE) {
            fragment.fakeViewLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.pagerAdapter.refresh();
        // With five notes in the adapter, the pager moves to page 3, the second-to-last index.
        fragment.viewPager.moveToPage(fragment.pagerAdapter.getNoteCount() - 2, false);
        fragment.viewPager.setTouchEnabled(true);
        // 99 is the code ToolbarHandler uses to hide fakeViewLayout, sent here 500 ms after the
        // pager moved.
        fragment.handler.sendEmptyMessageDelayed(99, 500);
    }

}
