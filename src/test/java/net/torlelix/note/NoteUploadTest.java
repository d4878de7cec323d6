/*
 * Drives the note upload against a local server and checks what reaches it. setUp starts the
 * server, points both NoteUtils URLs at it, stores login preferences and creates one note that
 * every intent names. The first test goes from the canvas upload menu through the login dialog and
 * a login reported by the page, then uploads. It then checks the server's note record and unpacks
 * the stored file to read the page info inside it. The second test stops the server first and
 * expects an error dialog instead of the finish layout.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.NotePage;
import com.torlelix.fxpen.StorageManager;

import gpu.GLSurfaceDriver;

import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Uploading the open note's page: the canvas's upload menu, its save and message 17, the login
 * dialog, UploadActivity with the canvas's extras, the upload button of UploadFragment,
 * NoteUploader with its UploadTask and NoteUploadCallback, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteUploadTest {
    private StandInServer server;
    private Activity activity;
    /**
     * Name returned by BookController.createNote; the canvas and upload intents both carry it.
     */
    private String noteName;
    /**
     * Built in setUp; the first test replaces it with the intent the canvas itself starts, so its
     * extras come from the canvas.
     */
    private Intent uploadIntent;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed in and the real port is read back through getPort when the URLs are
        // built.
        server = new StandInServer(0);
        server.start();
        // NoteUtils holds both URLs in static fields, so each test points them at its own server
        // before any activity reads them.
        NoteUtils.apiServerUrl = NoteUtils.uploadServerUrl = "http://localhost:" + server.getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the stored identity is in place before UploadActivity is
        // built; the first test clears it again to make the canvas ask for a login.
        activity.getSharedPreferences("LoginStatePreference", 0).edit()
                .putString(NoteUtils.nicknameKey, "me").putString(NoteUtils.uuidKey, "user-1").putString(NoteUtils.emailKey, "me@example.org").commit();
        noteName = BookController.createNote(40, 30, new int[] {10, 20, 30}, 0,
                NoteUtils.getPensoulDir(activity), NoteUtils.getPenfileDir(activity));
        // Page index 0 and isDownloadNote false describe the note just created.
        uploadIntent = new Intent(activity, UploadActivity.class).putExtra("noteName", noteName)
                .putExtra("notePageIndex", 0).putExtra("isDownloadNote", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fills in the upload screen, presses its upload button and returns when the upload has ended. */
    private UploadActivity upload(UploadActivity upload) throws InterruptedException {
        ((EditText) upload.findViewById(R.id.edit_upload_description)).setText("my first page");
        // The first test expects the upload made after clicking position 1 to be recorded with
        // lock "true" and private "false".
        ListView authority = upload.findViewById(R.id.list_note_authority);
        authority.performItemClick(null, 1, 0);
        upload.findViewById(R.id.btn_action_bar_right).performClick();
        // Polls for up to about 10 seconds (1000 rounds of 10 ms) until the screen sets
        // backPressEnabled. Idling the main looper each round delivers the results posted back to
        // it. On timeout it returns anyway, and the caller's assertions fail.
        for (int i = 0; i < 1000 && !upload.backPressEnabled; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return upload;
    }

    /**
     * About half a second of main looper, GL driver and sleep rounds, so that canvas drawing and
     * saving can run their course.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GLSurfaceDriver.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void uploadsTheCanvasPageFileAndTheNoteRecord() throws Exception {
        CanvasTests.setUp();
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, CanvasTests.intent(noteName)).setup().get();
        settle();
        // With the login preferences cleared, the upload menu shows the login dialog instead of
        // starting the upload.
        activity.getSharedPreferences("LoginStatePreference", 0).edit().clear().commit();
        shadowOf(canvas).clickMenuItem(R.id.menu_upload);
        settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_login_message),
                ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        ask.findViewById(R.id.dialog_positive).performClick();
        ShadowActivity.IntentForResult started = shadowOf(canvas).getNextStartedActivityForResult();
        // The canvas starts the upload screen for a result with code 101; receiveResult at the end
        // answers this same intent.
        assertEquals(101, started.requestCode);
        uploadIntent = started.intent;
        // The upload screen shows the login page until the page reports the login.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, uploadIntent).setup().get();
        WebView login = upload.findViewById(R.id.webview_main);
        ((NoteScriptInterface) shadowOf(login).getJavascriptInterface("AndroidNote")).OnLoginFinish(
                "{\"status\":\"1\",\"nickname\":\"me\",\"uuid\":\"user-1\",\"email\":\"me@example.org\"}");
        shadowOf(Looper.getMainLooper()).idle();

        upload(upload);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.layout_upload_finish).getVisibility());
        // Closing the screen is delayed after the finish layout appears, so a second of looper
        // time passes before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(upload.isFinishing());
        assertEquals(1, server.notes.size());
        Map<String, String> note = server.notes.get(0);
        assertEquals("user-1", note.get("user_uuid"));
        assertEquals("my first page", note.get("description"));
        assertEquals("true", note.get("lock"));
        assertEquals("false", note.get("private"));
        // The server keys the file as "note_" + note_uuid + ".pen", and the record's filesize must
        // equal that file's byte count.
        byte[] stored = server.files.get("note_" + note.get("note_uuid") + ".pen");
        assertEquals(String.valueOf(stored.length), note.get("filesize"));
        File sent = new File(activity.getFilesDir(), "sent.pen");
        Files.write(sent.toPath(), stored);
        String unzipped = new File(activity.getFilesDir(), "unzipped").getPath();
        // Registers free space for the target path, so the space check during unzipping sees room;
        // genUnZipFile returns 0 when it succeeds.
        ShadowStatFs.registerStats(unzipped, 1000, 1000, 1000);
        assertEquals(0, StorageManager.genUnZipFile(sent.getPath(), unzipped));
        // In the first page record of 0_info.page, the text field holds the user uuid and
        // fontColor holds the server's note uuid.
        NotePage uploader = StorageManager.decodePageInfoData(unzipped + "/0_info.page").pages.get(0);
        assertEquals("user-1", uploader.text);
        assertEquals(note.get("note_uuid"), uploader.fontColor);

        // A page the upload screen finds it can't upload after a login.
        shadowOf(canvas).receiveResult(uploadIntent, Activity.RESULT_OK, new Intent().putExtra("upload_available_check", false));
        assertEquals(activity.getString(R.string.upload_unavailable_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void withoutTheNetworkTheUploadFails() throws Exception {
        // With the server stopped before the upload, the request fails and the error dialog
        // replaces the finish layout.
        server.stop();
        UploadActivity upload = upload(Robolectric.buildActivity(UploadActivity.class, uploadIntent).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unknown_error_message),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.GONE, upload.findViewById(R.id.layout_upload_finish).getVisibility());
    }
}
