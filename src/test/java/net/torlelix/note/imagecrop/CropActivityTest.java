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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // A w x h PNG whose left half is red and right half blue.
    private Uri makeImage(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.RED);
        File f = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    // The intent NoteListFragment.cropCoverImage builds for a picked image.
    private Intent coverIntent(Uri picked) {
        File temp = new File(app.getFilesDir() + "/Pensoul/Temp");
        temp.mkdirs();
        Intent i = new Intent(app, CropActivity.class);
        i.setDataAndType(picked, "image/*");
        i.putExtra("output", Uri.fromFile(new File(temp, "book_thumbnail.png")));
        i.putExtra("static-rect", true);
        i.putExtra("static-title", "Trip");
        i.putExtra("static-info", "2026.12.16 / 3 pages");
        i.putExtra("outputX", (int) app.getResources().getDimension(R.dimen.crop_note_cover_width));
        i.putExtra("outputY", (int) app.getResources().getDimension(R.dimen.crop_note_cover_height));
        i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        i.putExtra("scale", true);
        i.putExtra("title", app.getString(R.string.cover_image_preview));
        return i;
    }

    private static void drag(View v, float x, float y, float dx, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    // BitmapFactory.decodeFile trips over Robolectric's FileDescriptor hook on Java 17; a stream does not.
    private static Bitmap decode(Uri uri, BitmapFactory.Options o) throws Exception {
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.saved).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coverCropShowsTheNotePreviewAndSavesTheCoverSizedPng() throws Exception {
        Intent intent = coverIntent(makeImage(400, 400));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cover image", ((TextView) activity.findViewById(R.id.preview_title)).getText().toString());
        assertEquals("Trip", ((TextView) activity.findViewById(R.id.fake_note_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fake_view).getVisibility());

        // The frame stays; dragging the image right brings its red left part under the frame.
        View cropView = activity.findViewById(R.id.cropView);
        drag(cropView, cropView.getWidth() / 2f, cropView.getHeight() / 2f, 1000, 0);
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri output = shadowOf(activity).getResultIntent().getData();
        assertEquals(intent.getParcelableExtra("output"), output);
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap cover = decode(output, o);
        assertEquals("image/png", o.outMimeType);
        assertEquals(360, cover.getWidth());
        assertEquals(480, cover.getHeight());
        assertEquals(Color.RED, cover.getPixel(200, 240));
    }

    @Test
    public void profileCropSavesTheMovedSquareAs200PxJpeg() throws Exception {
        // The intent NoteWebFragment.cropImage builds.
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        Uri cropUri = Uri.fromFile(new File(dcim, "crop_image.jpg"));
        Intent intent = new Intent(app, CropActivity.class);
        intent.setDataAndType(makeImage(400, 200), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 200);
        intent.putExtra("aspectY", 200);
        intent.putExtra("static-rect", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("title", app.getString(R.string.add_profile_image_preview));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fake_view).getVisibility());

        // The square starts in the middle, over both halves; dragged left it covers only red.
        View cropView = activity.findViewById(R.id.cropView);
        drag(cropView, cropView.getWidth() / 2f, cropView.getHeight() / 2f, -1000, 0);
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(cropUri, shadowOf(activity).getResultIntent().getData());
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap profile = decode(cropUri, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(200, profile.getWidth());
        assertEquals(200, profile.getHeight());
        int pixel = profile.getPixel(180, 100);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, coverIntent(makeImage(100, 100))).setup().get();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void imageThatCannotBeLoadedShowsTheMessageAndCancels() throws Exception {
        File notImage = new File(app.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not an image".getBytes());
        }
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, coverIntent(Uri.fromFile(notImage))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAnImageItPicksOneAndSavesTheCropInPictures() throws Exception {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(makeImage(100, 80)));
        // Save waits for the loaded image.
        assertFalse(activity.findViewById(R.id.saved).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.saved).isEnabled());
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(shadowOf(activity).getResultIntent().getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        Bitmap crop = decode(Uri.fromFile(saved), new BitmapFactory.Options());
        assertEquals(100, crop.getWidth());
        assertEquals(80, crop.getHeight());
    }
}
