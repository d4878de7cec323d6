/*
 * Reacts to the end of MainActivity's side menu animations. After the slide in, the menu becomes
 * clickable. After the slide out, it stops taking clicks, and both the menu and its closing view
 * are hidden.
 */
package net.torlelix.note;

import android.view.View;
import android.view.animation.Animation;

class MainAnimationListener implements Animation.AnimationListener {
	final MainActivity main;

	MainAnimationListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation != null) {
			// Matched with equals against the activity's two fields; any other animation is
			// ignored.
			if (animation.equals(main.slideInAnimation)) {
				main.sideMenu.setClickable(true);
			} else if (animation.equals(main.slideOutAnimation)) {
				main.sideMenu.setClickable(false);
				main.sideMenu.setVisibility(View.GONE);
				main.closeSideMenuView.setVisibility(View.GONE);
			}
		}
	}

}
