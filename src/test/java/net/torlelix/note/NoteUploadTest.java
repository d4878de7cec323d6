package net.torlelix.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.NotePage;
import com.torlelix.fxpen.StorageManager;

import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Uploading the open note's page the way UploadFragment.uploadNote starts it: NoteUploader, its
 * UploadTask and NoteUploader2 against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteUploadTest {
    private StandInServer server;
    private Activity activity;
    private String noteName;
    private String result;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        pointAt(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("LoginStatePreference", 0).edit()
                .putString(NoteUtils.uuidKey, "user-1").putString(NoteUtils.emailKey, "me@example.org").commit();
        noteName = BookController.createNote(40, 30, new int[] {10, 20, 30}, 0,
                NoteUtils.getPensoulDir(activity), NoteUtils.getPenfileDir(activity));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void pointAt(StandInServer server) {
        NoteUtils.apiServerUrl = NoteUtils.uploadServerUrl = "http://127.0.0.1:" + server.getPort();
    }

    private void upload() throws InterruptedException {
        NoteUploader uploader = new NoteUploader(activity, noteName, 0, "my first page");
        uploader.setOnUploadListener(new UploadListener() {
            public void onUploadStart() { result = "done"; }
            public void onUploadConnected() { result = "cancelled"; }
            public void onUploadCancel() { result = "failed"; }
        });
        uploader.uploadNote(true, false, false);
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!uploader.progressDialog.isShowing());
    }

    @Test
    public void uploadsThePageFileAndTheNoteRecord() throws Exception {
        upload();

        assertEquals("done", result);
        assertEquals(1, server.notes.size());
        Map<String, String> note = server.notes.get(0);
        assertEquals("user-1", note.get("user_uuid"));
        assertEquals("my first page", note.get("description"));
        assertEquals("true", note.get("lock"));
        assertEquals("false", note.get("private"));
        File sent = new File(NoteUtils.getUploadTempDir(activity), "note_" + note.get("note_uuid") + ".pen");
        byte[] stored = server.files.get(sent.getName());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), stored);
        assertEquals(String.valueOf(stored.length), note.get("filesize"));
        String unzipped = new File(activity.getFilesDir(), "unzipped").getPath();
        ShadowStatFs.registerStats(unzipped, 1000, 1000, 1000);
        assertEquals(0, StorageManager.genUnZipFile(sent.getPath(), unzipped));
        NotePage uploader = StorageManager.decodePageInfoData(unzipped + "/0_info.page").pages.get(0);
        assertEquals("user-1", uploader.text);
        assertEquals(note.get("note_uuid"), uploader.fontColor);
    }

    @Test
    public void aVerifyCodeTheUploadServerDidNotGiveAndNoNetworkFail() throws Exception {
        StandInServer uploadServer = new StandInServer(0);
        uploadServer.start();
        NoteUtils.uploadServerUrl = "http://127.0.0.1:" + uploadServer.getPort();
        upload();
        uploadServer.stop();
        assertEquals("failed", result);
        assertTrue(uploadServer.files.isEmpty() && server.notes.isEmpty());

        result = null;
        server.stop();
        upload();
        assertEquals("failed", result);
    }
}
