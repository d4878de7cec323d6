/*
 * Forwards both the change and the invalidation notices of an adapter's data to
 * FXViewPager.dataSetChanged, treating them alike.
 */
package net.torlelix.note;

import android.database.DataSetObserver;

class AdapterDataObserver extends DataSetObserver {

    final FXViewPager pager;

    AdapterDataObserver(FXViewPager pager) {
       this.pager = pager;
    }

    @Override
    public void onChanged() {
        pager.dataSetChanged();
    }

    @Override
    public void onInvalidated() {
        pager.dataSetChanged();
    }
}
