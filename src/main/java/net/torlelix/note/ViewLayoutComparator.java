/*
 * Sorts views so that every non-decor view comes before every decor view, with each group in
 * ascending position.
 */
package net.torlelix.note;

import android.view.View;

import java.util.Comparator;

class ViewLayoutComparator
    implements Comparator
{
    public int compareViews(View a, View b)
    {
        // Both views must carry PagerLayoutParams, or the casts throw. Example: positions 3 and 1
        // give 2, so position 1 sorts first.
        PagerLayoutParams lp = (PagerLayoutParams)a.getLayoutParams();
        PagerLayoutParams lpb = (PagerLayoutParams)b.getLayoutParams();
        if(lp.isDecor != lpb.isDecor)
            return lp.isDecor ? 1 : -1;
        else
            return lp.position - lpb.position;
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareViews((View)o1, (View)o2);
    }
}
