/*
 * Runs CropActivity under Robolectric with native graphics and with AsyncTasks run inline. Loading
 * and saving the image therefore finish within a main-looper idle. Each test builds an intent (the
 * cover-image one or a bare one) around an image from makeImage. It then presses cancel or saved
 * and checks the finish state, the result code and the result data. Saved files are read back
 * through decode, which uses a stream.
 */
package net.torlelix.note.imagecrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import net.torlelix.note.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    private Application app;

    @Before
    public void runTasksInline() {
        app = RuntimeEnvironment.getApplication();
        // Runnable::run makes each AsyncTask body run on the thread that executes it. It is set
        // before each test because the activity starts its load during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // A w x h PNG whose left half is red and right half blue.
    private Uri makeImage(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        // Blue fills the image, then red is painted inside a clip of the left w/2 columns. For w =
        // 100, columns 0 to 49 are red and 50 to 99 blue.
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.RED);
        // Every call writes the same file name, so a later image replaces an earlier one.
        File f = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    // The intent NoteListFragment.cropCoverImage builds for a picked image.
    private Intent coverIntent(Uri picked) {
        File temp = new File(app.getFilesDir() + "/Pensoul/Temp");
        // The Temp folder is created first, because the output extra points at book_thumbnail.png
        // inside it.
        temp.mkdirs();
        Intent i = new Intent(app, CropActivity.class);
        i.setDataAndType(picked, "image/*");
        i.putExtra("output", Uri.fromFile(new File(temp, "book_thumbnail.png")));
        i.putExtra("static-rect", true);
        i.putExtra("static-title", "Trip");
        i.putExtra("static-info", "2026.12.16 / 3 pages");
        // outputX and outputY are the cover size in pixels, cut to int from the dimension
        // resources' float values.
        i.putExtra("outputX", (int) app.getResources().getDimension(R.dimen.crop_note_cover_width));
        i.putExtra("outputY", (int) app.getResources().getDimension(R.dimen.crop_note_cover_height));
        // The format is passed as the enum's name, PNG.
        i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        i.putExtra("scale", true);
        i.putExtra("title", app.getString(R.string.cover_image_preview));
        return i;
    }

    // BitmapFactory.decodeFile trips over Robolectric's FileDescriptor hook on Java 17; a stream does not.
    private static Bitmap decode(Uri uri, BitmapFactory.Options o) throws Exception {
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.saved).performClick();
        // The idle delivers what the save posts back to the main thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, coverIntent(makeImage(100, 100))).setup().get();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancelling finishes with RESULT_CANCELED and sets no output.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void imageThatCannotBeLoadedShowsTheMessageAndCancels() throws Exception {
        File notImage = new File(app.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            // A text file stands in as the picked image, so loading it must fail.
            out.write("not an image".getBytes());
        }
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, coverIntent(Uri.fromFile(notImage))).setup().get();
        // The failed load shows the cannot-load toast and finishes the activity cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAnImageItPicksOneAndSavesTheCropInPictures() throws Exception {
        // An intent with no image data makes the activity first ask for one through a chooser.
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result carries a 100x80 image.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(makeImage(100, 80)));
        // Save waits for the loaded image.
        assertFalse(activity.findViewById(R.id.saved).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.saved).isEnabled());
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(shadowOf(activity).getResultIntent().getData().getPath());
        // With no output extra, the crop is saved in the public Pictures folder, and its path
        // comes back as the result data.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        Bitmap crop = decode(Uri.fromFile(saved), new BitmapFactory.Options());
        // The saved crop comes out at the picked image's 100 x 80.
        assertEquals(100, crop.getWidth());
        assertEquals(80, crop.getHeight());
    }
}
