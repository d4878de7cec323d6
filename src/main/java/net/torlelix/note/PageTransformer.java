package net.torlelix.note;

import android.view.View;

/**
 * Called once per page with that page's position, so the implementation can set its look.
 */
public interface PageTransformer {
    /**
    * Apply a transformation to the given page.
    *
    * @param page Apply the transformation to this page
    * @param position Position of the page
    */
    void transformPage(View page, float position);
}
