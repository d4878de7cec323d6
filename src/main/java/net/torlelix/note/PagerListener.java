/*
 * Reports a settled page to the pager adapter. onPageSettled runs only when initializing is
 * already true and both offsets are exactly zero; the first scroll callback only sets
 * initializing, which nothing here resets.
 */
package net.torlelix.note;

class PagerListener implements OnPageChangeListener {

    final NoteListFragment fragment;

    PagerListener(NoteListFragment aFragment) {
        fragment = aFragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offsetPercent, int offsetPixel) {
        if(fragment.initializing && offsetPixel == 0 && Float.compare(offsetPercent, 0.0f) == 0) {
            fragment.pagerAdapter.onPageSettled(position);
        }

        if(!fragment.initializing) {
            fragment.initializing = true;
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

}
