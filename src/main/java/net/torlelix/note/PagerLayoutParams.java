/*
 * Layout parameters for FXViewPager children: full size in both directions by default, gravity
 * read from XML, and per-child bookkeeping used by the pager.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams {

    public boolean isDecor;

    public int gravity;
    float widthFactor = 0.f;
    public PagerLayoutParams() {
        super(MATCH_PARENT, MATCH_PARENT);
    }

    public PagerLayoutParams(Context context, AttributeSet set) {
        super(context, set);
        // Gravity comes from the first entry of FXViewPager.LAYOUT_ATTRS and is TOP when unset.
        // The TypedArray is recycled afterwards.
        TypedArray a = context.obtainStyledAttributes(set, FXViewPager.LAYOUT_ATTRS);
        gravity = a.getInteger(0, Gravity.TOP);
        a.recycle();
    }

    int position;
    int childIndex;
    
    boolean needsMeasure;
}
