/*
 * Runs a whole note download under Robolectric against a local server. setUp points all three
 * server addresses in NoteUtils at one server. sharedNoteUrl builds a one-page note, packs it,
 * removes the local copy and stores the pack on the server. The test opens MainActivity with a
 * view intent on the site and calls the web page's bridge object directly. It then waits for the
 * success dialog, accepts it and opens the downloaded note from the list.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.NoteDocument;
import com.torlelix.fxpen.NotePage;
import com.torlelix.fxpen.StorageManager;

import net.torlelix.note.dialog.CustomProgressDialog;
import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Downloading a note the server holds through the page's bridge call: NoteScriptInterface,
 * NoteWebCallback, NoteDownloader with DownloadFileTask and NoteDownloadCallback, the progress
 * and success dialogs, the move to the Downloaded list and the note opened from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteDownloadTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        // Chained assignment: the app, API and upload URLs all hold the same local address, so
        // every request reaches this server.
        NoteUtils.appServerUrl = NoteUtils.apiServerUrl = NoteUtils.uploadServerUrl = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        // Each test gets its own server, stopped here after the test.
        server.stop();
    }

    /** A one-page note packed the way NoteUploadCallback packs it, stored on the server. */
    private String sharedNoteUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates a 40 by 30 one-page note in the app's folders and returns its name for the calls
        // below.
        String book = BookController.createNote(40, 30, new int[] {10, 20, 30}, 0,
                NoteUtils.getPensoulDir(app), NoteUtils.getPenfileDir(app));
        // The page info gets one NotePage whose text, fontName and fontColor hold marker strings,
        // so the test can later check that this info survived the trip.
        NotePage author = new NotePage();
        author.text = "author-uuid";
        author.fontName = "author@example.org";
        author.fontColor = "note-uuid";
        NoteDocument info = new NoteDocument();
        info.pages = new ArrayList<NotePage>();
        info.pages.add(author);
        info.pageCount = 1;
        // The info is written as 0_info.page in the note folder before packing, so it goes into
        // the pack.
        StorageManager.encodePageInfoData(NoteUtils.getBookDir(app, book) + "/0_info.page", info);
        File pen = new File(app.getFilesDir(), "note_shared.pen");
        // Page 0 of the note is packed into note_shared.pen.
        StorageManager.genZipPage(NoteUtils.getPensoulDir(app), book, pen.getPath(), 0);
        // The local folder is removed, so after the download the only copy is the one fetched from
        // the server.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getBookDir(app, book));
        // Returns the URL the server gives the stored file, which the download is started from.
        return server.storeFile(NoteUtils.uploadServerUrl, "note_shared.pen", Files.readAllBytes(pen.toPath()));
    }

    @Test
    public void downloadsASharedNoteAndOpensItFromTheDownloadedList() throws Exception {
        String url = sharedNoteUrl();
        // MainActivity is started by a view intent on a note page of the app server.
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse(NoteUtils.appServerUrl + "/en/Note/1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shared).setup().get();
        // Free-space queries for this download's temp folder report 1000 blocks each.
        ShadowStatFs.registerStats(NoteUtils.getDownloadTempDir(main) + "/note_shared", 1000, 1000, 1000);
        WebView web = main.findViewById(R.id.webview_main);
        // The bridge object that page script reaches as AndroidNote is taken from the WebView and
        // called directly.
        NoteScriptInterface bridge = (NoteScriptInterface) shadowOf(web).getJavascriptInterface("AndroidNote");

        // confirmDialog is static, so it is cleared first, and the wait below ends only when this
        // download sets it.
        NoteDownloader.confirmDialog = null;
        bridge.OnNoteDownloadStart(url, "Y", "4", "1", "N");
        // The progress dialog is already showing when the call returns.
        CustomProgressDialog progress = NoteDownloader.progressDialog;
        assertTrue(progress.isShowing());
        // Polls up to 1000 times with 10 ms real sleeps, about 10 s, and runs main looper tasks in
        // between so the download's posts are handled.
        for (int i = 0; i < 1000 && NoteDownloader.confirmDialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At the end the progress reads 100, the progress dialog is gone and the success dialog is
        // up.
        assertEquals(100, progress.getProgress());
        assertTrue(!progress.isShowing());
        assertEquals(main.getString(R.string.download_success_dialog_title),
                ((TextView) NoteDownloader.confirmDialog.findViewById(R.id.dialog_title_text)).getText().toString());
        // The page learns that the download finished through a javascript: URL loaded into the
        // WebView.
        assertEquals("javascript:OnNoteDownloadFinish()", shadowOf(web).getLastLoadedUrl());

        // Accepting the dialog unpacks the note as Download Note 01 in the download folder, and
        // the marker text read back from its page info shows the info came through.
        NoteDownloader.confirmDialog.findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File note = new File(NoteUtils.getDownloadDir(main), "Download Note 01");
        NotePage page = StorageManager.decodePageInfoData(note + "/0_info.page").pages.get(0);
        assertEquals("author-uuid", page.text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The list fragment is looked up by tag; list mode 1 is the one the download menu item
        // sets.
        NoteListFragment list = (NoteListFragment) main.getFragmentManager().findFragmentByTag(NoteListFragment.getFragmentName());
        assertEquals(1, list.listMode);

        // Its page in the Downloaded list opens the note in the canvas.
        View thumbnail = find(list.viewPager, HorizontalListView.class).getChildAt(0);
        // Taps the thumbnail's centre through the decor view, DOWN and then UP 50 ms later.
        int[] at = new int[2];
        thumbnail.getLocationInWindow(at);
        float x = at[0] + thumbnail.getWidth() / 2f, y = at[1] + thumbnail.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Download Note 01", opened.getStringExtra("book"));
        // Type 1 marks a note opened from the Downloaded list, against 3 for the user's own notes.
        assertEquals(1, opened.getIntExtra("extra_note_type", -1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // No visibility check is made, and the first match in depth-first order is returned.
        if (type.isInstance(v))
            return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
