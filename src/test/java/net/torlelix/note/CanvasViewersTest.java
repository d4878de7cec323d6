/*
 * Drives CanvasActivity under Robolectric from its options menu into three other screens and
 * checks what comes back to the canvas. Each test starts from a newly created note opened in the
 * canvas and waits until the pen button is enabled. The import test goes from the menu to the file
 * list dialog, then to a viewer started for a result, then hands that result back to the canvas.
 * The model test checks the extras of the started viewer and then runs that viewer. The posting
 * test points the posting library at a local server, binds its sign-in service in-process and
 * waits for the uploaded artwork to arrive.
 */
package net.torlelix.note;

import static net.torlelix.note.CanvasTests.createNote;
import static net.torlelix.note.CanvasTests.intent;
import static net.torlelix.note.CanvasTests.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.samsung.android.penup.internal.dialog.PostDialog;
import com.samsung.android.penup.internal.request.RequestUrl;
import com.sec.penup.account.LoginService;

import com.torlelix.fxpen.ImageData;

import java.io.File;
import java.io.FileOutputStream;

import net.torlelix.note.dialog.FileListDialog;
import net.torlelix.note.snoteviewer.SNoteActivity;
import net.torlelix.note.stlviewer.STLActivity;
import net.torlelix.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The viewers and sharing the canvas menu starts: an S Note page into the page, a 3D model of the
 * page, the page posted to PEN.UP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewersTest {

    private Application app;
    private CanvasActivity canvas;

    @Before
    public void openNote() throws Exception {
        app = CanvasTests.setUp();
        // The canvas is built around a new note from CanvasTests, and setup() takes it through
        // create, start and resume.
        canvas = Robolectric.buildActivity(CanvasActivity.class, intent(createNote())).setup().get();
        // Each test begins only once settle sees the pen button enabled.
        settle(() -> canvas.penButton.isEnabled());
    }

    @Test
    public void savedSNotePageIsAddedToThePageAndCancelLeavesIt() throws Exception {
        // An empty file named memo.spd in the external storage root; the test needs it only as a
        // row the dialog can pick.
        File note = new File(Environment.getExternalStorageDirectory(), "memo.spd");
        new FileOutputStream(note).close();

        // Cancel adds nothing, so the canvas item count stays 0, and the pen button, which was
        // disabled while the dialog was open, is enabled again.
        int items = pickAndView(note, R.id.cancel);
        assertEquals(0, items);
        assertTrue(canvas.penButton.isEnabled());

        // The same canvas is used again, so the count of 1 is the one image that Saved adds on top
        // of the earlier 0.
        items = pickAndView(note, R.id.saved);
        assertEquals(1, items);
        // The added item is an ImageData whose file name starts with the prefix for page 0 and
        // which lies in the app's temp folder for Page_0.
        String image = ((ImageData) canvas.canvasView.getLastItem()).getImagePath();
        assertTrue(image.startsWith("snote_page_0_"));
        assertTrue(new File(NoteUtils.getPensoulDir(app) + "/temp/Page_0", image).isFile());
        assertTrue(canvas.penButton.isEnabled());
    }

    /** Menu, pick the file in the dialog, wait for its page preview, leave the viewer by the given button. */
    private int pickAndView(File note, int button) throws Exception {
        // Opening the import menu disables the pen button until the viewer's result has been
        // handled.
        shadowOf(canvas).clickMenuItem(R.id.menu_import_snote);
        assertFalse(canvas.penButton.isEnabled());
        FileListDialog dialog = (FileListDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view);
        // Precondition: the file must be one of the adapter's items, because rows are searched by
        // name with no upper bound.
        int row = 0;
        while (!note.getName().equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // performItemClick needs a row view, so the adapter builds a fresh one for that row; the
        // click also dismisses the dialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertFalse(dialog.isShowing());

        // The pick starts the viewer for a result with request code 100.
        ShadowActivity.IntentForResult started = shadowOf(canvas).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // The viewer runs as its own Robolectric activity, built from the very intent the canvas
        // started.
        SNoteActivity viewer = Robolectric.buildActivity(SNoteActivity.class, started.intent).setup().get();
        // The button is pressed only after the loading view is hidden.
        settle(() -> viewer.findViewById(R.id.snote_loading).getVisibility() != android.view.View.VISIBLE);
        viewer.findViewById(button).performClick();
        ShadowActivity result = shadowOf(viewer);
        // The viewer's result code and intent are passed to the canvas by hand, keyed by the
        // intent that started the viewer.
        shadowOf(canvas).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        settle(() -> true);
        // Returns the total item count of the canvas, not just the items this call added.
        return canvas.canvasView.countAllItems();
    }

    @Test
    public void pageModelViewerGetsThePageImageAndDrawsTheModel() throws Exception {
        shadowOf(canvas).clickMenuItem(R.id.menu_page_model);
        // The viewer is started with startActivity rather than for a result, so the test polls
        // peekNextStartedActivity.
        settle(() -> shadowOf(canvas).peekNextStartedActivity() != null);
        Intent intent = shadowOf(canvas).getNextStartedActivity();
        assertEquals(STLActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("pageIndex", -1));
        assertEquals(canvas.noteName, intent.getStringExtra("bookTitle"));
        // The pen button stays enabled because nothing here waits for a result, unlike the import
        // path.
        assertTrue(canvas.penButton.isEnabled());

        // The viewer is built from the same intent, so it sees exactly the extras checked above.
        STLActivity viewer = Robolectric.buildActivity(STLActivity.class, intent).setup().get();
        settle(() -> viewer.findViewById(R.id.btn_stl_save).isEnabled());
        // The mesh of the page image is built, and the GL thread drew it without failing.
        assertTrue(viewer.findViewById(R.id.btn_stl_save).isEnabled());
    }

    @Test
    public void postsThePageToPenup() throws Exception {
        // A server built with port 0; its actual port is read back with getPort for the request
        // URL.
        StandInServer server = new StandInServer(0);
        server.start();
        try {
            // The static base URL of the posting library is pointed at that server's /penup path.
            RequestUrl.baseUrl = "http://localhost:" + server.getPort() + "/penup";
            Intent sso = new Intent("com.sec.penup.account.LoginService").setPackage("com.sec.penup");
            // Binding the sign-in service intent is answered in-process with the binder of a
            // LoginService created here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sso,
                    new ComponentName("com.sec.penup", LoginService.class.getName()), new LoginService().onBind(sso));
            // Signed in, with a collection to post into.
            PenupHelper.connected = false;
            // connected is static and is cleared just before this call, so the wait below ends
            // only on this connect, not on one from an earlier test.
            PenupHelper.connect(canvas, new android.os.Handler(Looper.getMainLooper()), 0);
            settle(() -> PenupHelper.connected);
            // The collection is registered under the session's access token, which exists only
            // after the connect has settled.
            server.addCollection(PenupHelper.client.getSession().getAccessToken(), "Pages");

            shadowOf(canvas).clickMenuItem(R.id.menu_post_penup);
            settle(() -> ShadowDialog.getLatestDialog() instanceof PostDialog);
            android.view.ViewGroup content = (android.view.ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The posting dialog comes from the library, so its confirm button is found by the
            // library's own confirm label string.
            findButton(content, app.getString(com.samsung.android.penup.R.string.dialog_confirm)).performClick();
            // Exactly one artwork must arrive; the server records the format and bytes of each
            // upload.
            settle(() -> server.artworks.size() == 1);
            assertEquals("png", server.artworks.get(0).format);
            assertTrue(server.artworks.get(0).image.length > 0);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    /**
     * Depth-first search for the first Button whose text equals the given label; returns null if
     * nothing in the tree matches.
     */
    private static Button findButton(android.view.View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
