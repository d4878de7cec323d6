/*
 * Drives the whole profile-image change through a MainActivity against a local StandInServer. The
 * test plays the page by calling the bridge methods itself, and it hands the pick and crop results
 * back to the activity by hand. It then waits until the server has recorded the thumbnail and the
 * page fragment holds its URL. setUp points the three NoteUtils server URLs at the server's port
 * and makes AsyncTasks run inline. After that, only work on other threads needs the polling in
 * waitFor.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import net.torlelix.note.imagecrop.CropActivity;
import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Changing the profile image from the page: the bridge call, the image pick, CropActivity,
 * UploadTask type 2, ThumbnailUpdateThread, the page's finish call and the new picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileImageTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The URLs below are built from getPort, not from a fixed port number.
        server = new StandInServer(0);
        server.start();
        // The crop screen loads and saves in AsyncTasks: run them in turn, as CropActivityTest does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These URLs are static and shared by every test in the JVM. Setting them after start is
        // what sends the app's page, API and upload requests to this server.
        NoteUtils.appServerUrl = NoteUtils.apiServerUrl = NoteUtils.uploadServerUrl = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test's setUp start a fresh one.
        server.stop();
    }

    /**
     * Polls up to 1000 times. Each pass sleeps 10 ms and then runs the main-looper tasks that are
     * due, so replies posted from background threads get handled. That gives about 10 seconds
     * before the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void changesTheProfileImageAndDownloadsTheNewPicture() throws Exception {
        // The user bitmap is static, so it is cleared first. A bitmap left over from another test
        // would otherwise end the last wait at once.
        MainActivity.setUserImageBitmap(null);
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse(NoteUtils.appServerUrl + "/en/MyProfile"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shared).setup().get();
        // Logs in by writing the nickname and uuid into the preference file the app reads. commit
        // writes synchronously, and user-1 is the key the server's thumbnails map is checked under
        // later.
        main.getSharedPreferences("LoginStatePreference", 0).edit().putString(NoteUtils.nicknameKey, "me")
                .putString(NoteUtils.uuidKey, "user-1").commit();
        WebView web = main.findViewById(R.id.webview_main);
        // The bridge is the object registered on the WebView under the name AndroidNote, the same
        // object the page script calls.
        NoteScriptInterface bridge = (NoteScriptInterface) shadowOf(web).getJavascriptInterface("AndroidNote");
        NoteWebFragment page = (NoteWebFragment) main.getFragmentManager().findFragmentByTag(NoteWebFragment.getFragmentName());

        // This bridge call begins the flow by starting an image pick for result, which is read
        // back as the next started activity.
        bridge.OnUserImageUploadStart();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(main.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400x300 PNG goes into the files dir, and its file URI becomes the pick result's
            // data.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick result makes main start the crop screen for result. Nothing launches it here,
        // so its intent is run in a separate Robolectric activity.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // Idling lets the crop screen finish loading the image before Save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        cropActivity.findViewById(R.id.saved).performClick();
        waitFor(() -> shadowOf(cropActivity).getResultIntent() != null);
        // The crop result is handed to main the way its onActivityResult would receive it, and
        // that starts the upload.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());

        // The server side (thumbnail stored for user-1) and the app side (pendingUserImageUrl set)
        // are both waited on, because they finish on different threads.
        waitFor(() -> server.thumbnails.containsKey("user-1") && page.pendingUserImageUrl != null);
        String url = server.thumbnails.get("user-1");
        assertEquals(url, page.pendingUserImageUrl);
        // The URL must end in .jpg. The part after "/files/" (7 characters long) must also name a
        // file the server stored.
        assertTrue(url.endsWith(".jpg") && server.files.containsKey(url.substring(url.indexOf("/files/") + 7)));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the page is told the upload finished through a javascript: URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:OnUserImageUploadFinish("));

        // The page's true answer makes the app store the URL as the thumbnail preference and then
        // fetch the picture.
        bridge.OnSuccessUploadUserImage(true);
        assertEquals(url, main.getSharedPreferences("LoginStatePreference", 0).getString(NoteUtils.thumbnailUrlKey, ""));
        waitFor(() -> MainActivity.getUserImageBitmap() != null);
        // The picture fetched back is 200 pixels wide, while the picked image was 400.
        assertEquals(200, MainActivity.getUserImageBitmap().getWidth());
    }
}
