/*
 * Exposes FXViewPager to accessibility services. Node info and events report the pager's class
 * name, and they mark it scrollable only when its adapter has more than one page. Scroll actions
 * are offered and performed one page at a time. Each action is checked against
 * canScrollHorizontally both when it is advertised and when it is performed, so a request that can
 * no longer scroll returns false.
 */
package net.torlelix.note;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

class PagerAccessibilityDelegate extends android.support.v4.view.AccessibilityDelegateCompat {
    /**
     * The pager whose adapter, currentItem and scroll ability every method reads.
     */
    final FXViewPager pager;

    PagerAccessibilityDelegate(FXViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, android.support.v4.view.accessibility.AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(FXViewPager.class.getName());
        info.setScrollable(hasMultiplePages());
        // Direction 1 is forward and -1 is backward. Each action is added only when the pager can
        // scroll in that direction at the moment.
        if (pager.canScrollHorizontally(1))
            info.addAction(android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
        if (pager.canScrollHorizontally(-1))
            info.addAction(android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // An action handled by the base class wins. Only otherwise are the two scroll actions
        // tried, and any other action returns false.
        if (super.performAccessibilityAction(host, action, args))
            return true;
        switch (action) {
        case android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
            if (pager.canScrollHorizontally(1))
            {
                // Moves exactly one item; for example, currentItem 2 becomes 3.
                pager.setCurrentItem(pager.currentItem + 1);
                return true;
            } else
            {
                return false;
            }

        case android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
            if (pager.canScrollHorizontally(-1))
            {
                pager.setCurrentItem(pager.currentItem -1);
                return true;
            } else
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        event.setClassName(FXViewPager.class.getName());
        android.support.v4.view.accessibility.AccessibilityRecordCompat record = android.support.v4.view.accessibility.AccessibilityEventCompat.asRecord(event);
        record.setScrollable(hasMultiplePages());
        // Count and index values are filled in only for a scroll event with an adapter set, and
        // currentItem is both the from and the to index.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && pager.adapter != null)
        {
            record.setItemCount(pager.adapter.getCount());
            record.setFromIndex(pager.currentItem);
            record.setToIndex(pager.currentItem);
        }
    }

    /**
     * Returns false with no adapter or with zero or one page; an adapter count of 2 gives true.
     */
    private boolean hasMultiplePages() {
        return pager.adapter != null && pager.adapter.getCount() > 1;
    }
}
