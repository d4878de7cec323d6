/*
 * A single no-argument callback, run when some action takes place.
 */
package net.torlelix.note.dialog;

public interface ActionCallback
{
	void onAction();
}
