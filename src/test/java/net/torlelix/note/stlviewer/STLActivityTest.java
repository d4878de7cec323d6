package net.torlelix.note.stlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class STLActivityTest {

    @Test
    public void pageImageIsSavedAsBinaryStlAndBackIsRefusedWhileSaving() throws Exception {
        // The page image the canvas hands over: a white page with a dark stroke.
        Application app = RuntimeEnvironment.getApplication();
        Bitmap page = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        int[] stroke = new int[20 * 10];
        Arrays.fill(stroke, Color.BLACK);
        page.setPixels(stroke, 0, 20, 10, 10, 20, 10);
        File image = new File(app.getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, STLActivity.class).putExtra("bitmapPath", image.getPath())
                .putExtra("bookTitle", "Book").putExtra("pageIndex", 2);
        STLActivity activity = Robolectric.buildActivity(STLActivity.class, intent).setup().get();

        idleUntil(() -> activity.findViewById(R.id.btn_stl_save).isEnabled());
        int triangles = activity.model.getTriangleCount();
        activity.findViewById(R.id.btn_stl_save).performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idleUntil(activity::isFinishing);

        File[] saved = new File(NoteUtils.getPublicPensoulDir(), "3D-File").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("_Book_2.stl"));
        ByteBuffer stl = ByteBuffer.wrap(Files.readAllBytes(saved[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(triangles, stl.getInt(80));
        assertEquals(84 + 50 * triangles, stl.capacity());
        // The stroke stands above the plate and the bottom lies at 0.
        float top = 0, bottom = 1;
        for (int i = 0; i < triangles; i++) {
            for (int v = 0; v < 3; v++) {
                float z = stl.getFloat(84 + 50 * i + 12 + 12 * v + 8);
                top = Math.max(top, z);
                bottom = Math.min(bottom, z);
            }
        }
        assertEquals(5.0f, top, 0.01f);
        assertEquals(0.0f, bottom, 0.0f);
    }

    @Test
    public void aFailedSaveCanBeTriedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap page = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        File image = new File(app.getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A plain file where the save folder goes makes the first save fail.
        File folder = new File(NoteUtils.getPublicPensoulDir(), "3D-File");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        Intent intent = new Intent(app, STLActivity.class).putExtra("bitmapPath", image.getPath())
                .putExtra("bookTitle", "Book").putExtra("pageIndex", 1);
        STLActivity activity = Robolectric.buildActivity(STLActivity.class, intent).setup().get();

        idleUntil(() -> activity.findViewById(R.id.btn_stl_save).isEnabled());
        activity.findViewById(R.id.btn_stl_save).performClick();
        idleUntil(() -> !activity.saving);
        assertFalse(activity.isFinishing());
        assertTrue(folder.delete());
        activity.findViewById(R.id.btn_stl_save).performClick();
        idleUntil(activity::isFinishing);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The folder outlives the test; the other save counts its files.
        assertTrue(saved[0].delete());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
