/*
 * Three callbacks: a scroll position with fractional and pixel offsets, a selected position, and
 * an integer state.
 */
package net.torlelix.note;

public interface OnPageChangeListener {
    public abstract void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    public abstract void onPageSelected(int position);
    public abstract void onPageScrollStateChanged(int state);
}
