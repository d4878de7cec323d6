/*
 * Handles side menu taps for MainActivity. Each handler first checks that the menu is visible and
 * not animating, so taps during a slide are ignored; it then shows the matching fragment and hides
 * the menu. Web pages are named by a partial URL passed to NoteWebFragment, and a NoteWebFragment
 * that is already current reloads in place instead of being replaced. The debug entry opens the
 * server selection dialog through a ServerSelectDialogListener.
 */
package net.torlelix.note;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;

class MainMenuListener implements SideMenuListener {
	final MainActivity main;

	MainMenuListener(MainActivity ma) {
		main = ma;
	}

	@Override
	public void onLoginButtonClick() {
		if (main.isSideMenuVisible() && !main.isSideMenuAnimating()) {
			boolean bLoggedIn = NoteUtils.isLoggedIn(main.getApplicationContext());

			// The label follows login state, so logged-in users get the Logout page; this page is
			// added on the back stack.
			String partialUrl = "Login";
			if (bLoggedIn) {
				partialUrl = "Logout";
			}

			main.addFragmentWithStack(NoteWebFragment.newInstance(partialUrl), NoteWebFragment.getFragmentName());
			main.hideSideMenu();
		}
	}

	@Override
	public void onUserInfoClick() {
		if (main.isSideMenuVisible() && !main.isSideMenuAnimating()) {
			boolean bLoggedIn = NoteUtils.isLoggedIn(main.getApplicationContext());
			// When not logged in, nothing happens, and the menu is not even hidden.
			if (bLoggedIn) {
				String partialUrl = "MyProfile";

				Fragment currentFragment = main.getCurrentFragment();
				if (currentFragment != null && (currentFragment instanceof NoteWebFragment)) {
					NoteWebFragment noteWebFragment = (NoteWebFragment) currentFragment;
					noteWebFragment.updateConnectionView();
					noteWebFragment.loadRequestedPage(partialUrl);
				} else {
					main.replaceFragment(NoteWebFragment.newInstance(partialUrl), NoteWebFragment.getFragmentName(), false);
				}
				main.hideSideMenu();
			}
		}
	}

	@Override
	public void onDebugMenuClick() {
		if (main.isSideMenuVisible() && !main.isSideMenuAnimating()) {
			// Opens only with debug logging on; the current mode is passed so the listener can
			// skip an unchanged choice.
			if (ServerConfig.isDebugLogging()) {
				final Context context = main.getApplicationContext();
				final int selectedMode = ServerConfig.getDebugMode(context);

				ServerConfig.createServerDialog(main, new ServerSelectDialogListener(MainMenuListener.this, selectedMode, context)).show();
			}
		}
	}

	@Override
	public void onMenuItemSelected(String title, int index) {
		Log.d("MainActivity", "OnSelectMenuItem index : " + index);
		// Runs before the visibility check, so the stack is cleared even when the tap is otherwise
		// ignored.
		main.clearFragmentStack();

		if (main.isSideMenuVisible() && !main.isSideMenuAnimating()) {
			String partialUrl = null;

			int loadPage = 0;
			// Indexes 0 to 2 pick a web page, 3 and 4 show InfoFragment or SettingFragment unless
			// one is already current, and 5 and 6 switch tabs. Any other index only hides the
			// menu. For example, index 1 sets Popular with loadPage 1.
			switch (index) {
			case 0:
				partialUrl = "Featured";
				loadPage = 1;
				break;

			case 1:
				partialUrl = "Popular";
				loadPage = 1;
				break;

			case 2:
				partialUrl = "New";
				loadPage = 1;
				break;

			case 3:
				loadPage = 0;
				final Fragment info = main.getCurrentFragment();

				if (info != null && info instanceof InfoFragment) {
				} else {
					main.replaceFragment(new InfoFragment(), InfoFragment.getFragmentName(), false);
				}
				break;

			case 4:
				loadPage = 0;
				final Fragment setting = main.getCurrentFragment();

				if (setting != null && setting instanceof SettingFragment) {
				} else {
					main.replaceFragment(new SettingFragment(), SettingFragment.getTagName(), false);
				}
				break;

			case 5:
				loadPage = 0;
				MainActivity.navigateToTab(main, 3);
				break;

			case 6:
				loadPage = 0;
				MainActivity.navigateToTab(main, 1);
				break;
			}

			// Only the web page cases pass this check, because the others leave partialUrl null
			// and loadPage 0.
			if (partialUrl != null && loadPage != 0) {
				Fragment currentFragment = main.getCurrentFragment();

				if (currentFragment != null && (currentFragment instanceof NoteWebFragment)) {
					NoteWebFragment noteWebFragment = (NoteWebFragment) currentFragment;
					noteWebFragment.updateConnectionView();
					noteWebFragment.loadRequestedPage(partialUrl);
				} else {
					// The last argument is true only when replacing a NoteListFragment.
					if (currentFragment instanceof NoteListFragment) {
						main.replaceFragment(NoteWebFragment.newInstance(partialUrl), NoteWebFragment.getFragmentName(), true);
					} else {
						main.replaceFragment(NoteWebFragment.newInstance(partialUrl), NoteWebFragment.getFragmentName(), false);
					}
				}
			}

			main.hideSideMenu();
		}
	}
}
