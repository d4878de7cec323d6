/*
 * Callback receiving an item position plus an untyped data object.
 */
package net.torlelix.note;

public interface OnItemEventListener {
    public void onItemEvent(int position, Object data);
}
