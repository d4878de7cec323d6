/*
 * Callback that receives a captured page bitmap with its page index on the main thread.
 */
package net.torlelix.note;

import android.graphics.Bitmap;

public interface PageLoadListener {
	void onPageLoaded(int pageIndex, Bitmap capturedImage);
}
