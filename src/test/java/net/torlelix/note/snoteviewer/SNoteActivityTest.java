package net.torlelix.note.snoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.torlelix.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SNoteActivityTest {

    @Test
    public void savedPageComesBackAsImageAndCancelOrMissingFileCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File note = new File(app.getFilesDir(), "memo.spd");
        new FileOutputStream(note).close();
        String prefix = new File(app.getFilesDir(), "temp/Page_0/snote_page_").getPath();

        SNoteActivity viewer = start(note, prefix);
        assertEquals("memo.spd", ((TextView) viewer.findViewById(R.id.snote_title)).getText().toString());
        assertEquals("1 / 1", ((TextView) viewer.findViewById(R.id.page_text)).getText().toString());
        viewer.findViewById(R.id.saved).performClick();
        ShadowActivity result = shadowOf(viewer);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        String saved = result.getResultIntent().getData().getPath();
        assertTrue(saved.startsWith(prefix + "0_") && saved.endsWith(".png"));
        Bitmap image = BitmapFactory.decodeFile(saved);
        assertEquals(viewer.bitmaps.get(0).getWidth(), image.getWidth());

        viewer = start(note, prefix);
        viewer.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());

        // A missing file opens no pages: Save has nothing to write and cancels.
        viewer = start(new File(app.getFilesDir(), "missing.spd"), prefix);
        assertEquals(0, viewer.bitmaps.size());
        viewer.findViewById(R.id.saved).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertNull(shadowOf(viewer).getResultIntent().getData());
        assertTrue(viewer.isFinishing());
    }

    // The intent CanvasSNoteListener builds for a picked file.
    private static SNoteActivity start(File file, String prefix) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SNoteActivity.class)
                .setData(Uri.parse(file.getPath())).putExtra("KEY_SNOTE_OUTPUT_FILE", prefix);
        SNoteActivity viewer = Robolectric.buildActivity(SNoteActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && viewer.bitmaps.size() > 0 && viewer.bitmaps.get(0) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return viewer;
    }
}
