/*
 * Checks SNoteManager on a plain Activity. An empty .spd file in the files dir opens as one page,
 * and that page loads as an image 80% of the display width. A path to a file that does not exist
 * fails to open and leaves zero pages.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SNoteManagerTest {

    @Test
    public void existingNoteLoadsItsPageAndMissingNoteIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File note = new File(activity.getFilesDir(), "memo.spd");
        // The note is an empty file. The second case differs only in that its file is never
        // created.
        new FileOutputStream(note).close();
        // A one-slot array lets the anonymous listener hand the bitmap out of its callback.
        final Bitmap[] loaded = new Bitmap[1];

        SNoteManager manager = new SNoteManager(activity);
        assertTrue(manager.initializeSPen());
        assertTrue(manager.openNote(note.getPath()));
        assertEquals(1, manager.getPageCount());
        manager.loadPage(0, new PageLoadListener() {
            public void onPageLoaded(int pageIndex, Bitmap capturedImage) { loaded[0] = capturedImage; }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // For example, a display 480 pixels wide gives (int)(480 * 0.8f) = 384.
        assertEquals((int) (width * 0.8f), loaded[0].getWidth());
        manager.closeNote();

        // After closeNote, opening a missing file must return false and the page count must drop
        // back to 0.
        assertFalse(manager.openNote(new File(activity.getFilesDir(), "missing.spd").getPath()));
        assertEquals(0, manager.getPageCount());
    }
}
