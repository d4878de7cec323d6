package net.torlelix.note.snoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import net.torlelix.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SNoteActivityTest {

    @Test
    public void missingFileOpensNoPagesAndSaveCancels() throws Exception {
        // The intent CanvasSNoteListener builds, for a file gone since the dialog listed it.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SNoteActivity.class)
                .setData(Uri.parse(new File(app.getFilesDir(), "missing.spd").getPath()))
                .putExtra("KEY_SNOTE_OUTPUT_FILE", new File(app.getFilesDir(), "temp/Page_0/snote_page_").getPath());
        SNoteActivity viewer = Robolectric.buildActivity(SNoteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("missing.spd", ((TextView) viewer.findViewById(R.id.snote_title)).getText().toString());
        assertEquals(0, viewer.bitmaps.size());
        viewer.findViewById(R.id.saved).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertNull(shadowOf(viewer).getResultIntent().getData());
        assertTrue(viewer.isFinishing());
    }
}
