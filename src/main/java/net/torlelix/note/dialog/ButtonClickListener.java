/*
 * Callback for the single button of ListDialog, fired once it is registered with
 * setButtonListener.
 */
package net.torlelix.note.dialog;

public interface ButtonClickListener {
	void onButtonClick();
}
