/*
 * Receives the positive and negative button presses of RadioListDialog.
 */
package net.torlelix.note.dialog;

public interface RadioListListener {
	void onPositive();
	void onNegative();
}
