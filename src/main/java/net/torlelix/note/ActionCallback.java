/*
 * Single-method callback interface; implementers put their work in onAction.
 */
package net.torlelix.note;

public interface ActionCallback {
	void onAction();
}
