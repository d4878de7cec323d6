/*
 * Runs fake-toolbar and fake-view steps for NoteListFragment on the handler's thread. Message 98
 * shows fakeMenuImage and fades it from transparent to opaque over 500 ms. Message 99 hides
 * fakeViewLayout if it is visible, and other codes do nothing.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;

class ToolbarHandler extends Handler {

    final NoteListFragment fragment;

    ToolbarHandler(NoteListFragment aFragment) {
        super();
        fragment = aFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if(msg.what == 98) {
            fragment.fakeMenuImage.setVisibility(View.VISIBLE);
            AlphaAnimation fadeToolbar = new AlphaAnimation(0, 1);
            fadeToolbar.setDuration(500);                                                 // 시간 설정(ms단위)
            fragment.fakeMenuImage.startAnimation(fadeToolbar);
        } else if(msg.what == 99) {
            if(fragment.fakeViewLayout.getVisibility() == View.VISIBLE) {
                fragment.fakeViewLayout.setVisibility(View.GONE);
            }
        }
    }

}
