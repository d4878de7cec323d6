/*
 * Callback receiving an old and a new support-library PagerAdapter together.
 */
package net.torlelix.note;

interface OnAdapterChangeListener {

    public abstract void onAdapterChanged(android.support.v4.view.PagerAdapter oldAdapter, android.support.v4.view.PagerAdapter newAdapter);
}
