package net.torlelix.note;

/**
 * Receives the side menu's clicks: a menu item with its title and index, the login button, the
 * user info and the debug menu.
 */
public interface SideMenuListener {

    void onMenuItemSelected(String title, int index);

    void onLoginButtonClick();
    void onUserInfoClick();
    void onDebugMenuClick();
}
