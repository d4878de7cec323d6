package net.torlelix.note;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the pager when its fade-out ends while a note opens; onResume shows it again.
 */
class FadeOutAnimationListener implements Animation.AnimationListener {
	final NoteListFragment fragment;

	FadeOutAnimationListener(NoteListFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fragment.viewPager.setVisibility(View.INVISIBLE);
	}
}
