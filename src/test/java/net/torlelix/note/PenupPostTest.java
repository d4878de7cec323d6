/*
 * Tests posting a page image through PenupHelper against a local server. setUp makes binding to
 * the account app's login action return LoginService's binder, points RequestUrl.baseUrl at the
 * server's /penup path and writes a blank 320 by 180 PNG to post. Each test first signs in, which
 * waits for the handler to see the connect message and then reads the session's access token. The
 * server keys collections by that token. Later steps open the post dialog and drive it through the
 * view-tree helpers, then wait with await until the server or the log shows the result. The tests
 * cover collection listing, creating a collection, the posted fields, and the empty-title, cancel
 * and failure paths.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.samsung.android.penup.internal.dialog.CollectionDialog;
import com.samsung.android.penup.internal.dialog.PostDialog;
import com.samsung.android.penup.internal.request.RequestUrl;
import com.samsung.android.penup.model.CollectionResource;
import com.sec.penup.account.LoginService;
import com.torlelix.fxpen.PngEncoder;

import net.torlelix.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Posting a page to PEN.UP the way the canvas joins it: PenupHelper.connect signs in through the
 * account app's service, its message leads to PenupHelper.postArtwork and the post dialog, which
 * talks to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PenupPostTest {
    /**
     * Message code handed to PenupHelper.connect; the handler in signIn counts only messages with
     * this code.
     */
    private static final int MSG_PENUP = 18;

    private StandInServer server;
    private Activity activity;
    private String pagePath;
    private String token;
    /**
     * Raised by signIn's handler; exactly one is expected per sign-in.
     */
    private int connectedMessages;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        RequestUrl.baseUrl = "http://localhost:" + server.getPort() + "/penup";
        // The action and package must match the intent the helper binds with, or Robolectric has
        // no service to hand it.
        Intent sso = new Intent("com.sec.penup.account.LoginService").setPackage("com.sec.penup");
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                sso, new ComponentName("com.sec.penup", LoginService.class.getName()), new LoginService().onBind(sso));
        // connected is static, so it is reset here to keep one test's sign-in from carrying over
        // into the next.
        PenupHelper.connected = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pagePath = new File(activity.getFilesDir(), "page.png").getPath();
        // The tests compare the posted image byte for byte with this file.
        PngEncoder.saveBitmap(pagePath, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInThroughTheAccountApp() throws Exception {
        signIn();
        assertTrue(PenupHelper.connected);
        assertTrue(PenupHelper.client.isConnected());
        assertEquals(1, connectedMessages);
    }

    @Test
    public void postDialogListsEveryPageOfTheUsersCollections() throws Exception {
        signIn();
        // 151 adapter entries for 150 collections means one extra entry at position 0. Position
        // 150 then holds c149, the last one added, and position 1, the first collection, is
        // selected.
        for (int i = 0; i < 150; i++)
            server.addCollection(token, "c" + i);
        Dialog post = openPostDialog();
        Spinner spinner = views(post, Spinner.class).get(0);
        assertEquals(151, spinner.getAdapter().getCount());
        assertEquals("c149", ((TextView) spinner.getAdapter().getView(150, null, spinner)).getText().toString());
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void createsACollectionFromThePostDialogAndPostsIntoIt() throws Exception {
        signIn();
        // No collection yet: the post dialog opens on "Add Collection", which asks for one.
        PenupHelper.postArtwork(pagePath);
        // With no collection, a collection dialog opens on top of the post dialog, so the latest
        // dialog is no longer the post dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof CollectionDialog);
        Dialog create = ShadowDialog.getLatestDialog();
        Dialog post = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PostDialog).findFirst().get();
        Spinner spinner = views(post, Spinner.class).get(0);
        views(create, EditText.class).get(0).setText("Sketches");
        button(create, com.samsung.android.penup.R.string.dialog_submit).performClick();
        // Waits for the server to hold the new collection and for the spinner to list two entries
        // with the new one selected.
        await(() -> server.collections.get(token).size() == 1 && spinner.getSelectedItemPosition() == 1
                && spinner.getAdapter().getCount() == 2);
        assertFalse(create.isShowing());
        assertTrue(post.isShowing());
        assertEquals("Sketches", ((CollectionResource) spinner.getSelectedItem()).getName());

        button(post, com.samsung.android.penup.R.string.dialog_confirm).performClick();
        await(() -> server.artworks.size() == 1);
        assertEquals(server.collections.get(token).get(0).id, server.artworks.get(0).collectionId);
        assertEquals(1, server.collections.get(token).get(0).artworkCount);
    }

    @Test
    public void postsThePageWithTitleDescriptionTagsAndDownloadFlag() throws Exception {
        signIn();
        StandInServer.Collection collection = server.addCollection(token, "Sea");
        Dialog post = openPostDialog();
        List<EditText> edits = views(post, EditText.class);
        edits.get(0).setText("Harbour");
        edits.get(1).setText("boats");
        // Clicking each clickable image adds " #" to the description, so appending "sea" gives the
        // asserted "boats #sea". Downloadable still ends up false.
        for (ImageView image : views(post, ImageView.class))
            if (image.hasOnClickListeners())
                image.performClick();
        edits.get(1).append("sea");
        // Taps the label that carries the wallpaper string; the stored artwork still has wallpaper
        // false.
        for (TextView text : views(post, TextView.class))
            if (text.getText().toString().equals(activity.getString(
                    com.samsung.android.penup.R.string.post_artwork_wallpaper)))
                text.performClick();
        button(post, com.samsung.android.penup.R.string.dialog_confirm).performClick();

        // Closing the dialog and writing the single "Upload complete" log line both mark the end
        // of the post.
        await(() -> !post.isShowing() && uploadLog().size() == 1);
        StandInServer.Artwork artwork = server.artworks.get(0);
        assertEquals("Harbour", artwork.title);
        assertEquals("boats #sea", artwork.description);
        assertEquals(collection.id, artwork.collectionId);
        assertFalse(artwork.downloadable);
        assertFalse(artwork.wallpaper);
        assertEquals("png", artwork.format);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(pagePath).toPath()), artwork.image));
        assertEquals("[PostDialog] Upload complete: 200", uploadLog().get(0));
    }

    @Test
    public void emptyTitleCancelAndNetworkFailureTakeTheirOwnPaths() throws Exception {
        signIn();
        server.addCollection(token, "Sea");
        Dialog post = openPostDialog();
        button(post, com.samsung.android.penup.R.string.dialog_confirm).performClick();
        // An empty title is posted as "Snote".
        await(() -> server.artworks.size() == 1 && !post.isShowing());
        assertEquals("Snote", server.artworks.get(0).title);

        Dialog cancelled = openPostDialog();
        button(cancelled, com.samsung.android.penup.R.string.dialog_cancel).performClick();
        // Cancelling logs error code 2000 and sends nothing.
        await(() -> !cancelled.isShowing() && uploadLog().contains("[PostDialog] Error code: 2000"));

        Dialog failing = openPostDialog();
        // The server stops after the dialog is open, so only the confirm request fails; it logs
        // 9000, and the artwork count stays at 1.
        server.stop();
        button(failing, com.samsung.android.penup.R.string.dialog_confirm).performClick();
        await(() -> !failing.isShowing() && uploadLog().contains("[PostDialog] Error code: 9000"));
        assertEquals(1, server.artworks.size());
    }

    private void signIn() throws Exception {
        // The handler is bound to the main looper, so the looper idling in await is what delivers
        // the connect message.
        Handler canvasHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PENUP)
                    connectedMessages++;
            }
        };
        PenupHelper.connect(activity, canvasHandler, MSG_PENUP);
        await(() -> connectedMessages == 1);
        token = PenupHelper.client.getSession().getAccessToken();
    }

    private Dialog openPostDialog() throws Exception {
        PenupHelper.postArtwork(pagePath);
        await(() -> ShadowDialog.getLatestDialog() instanceof PostDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Keeps the PostDialog lines but drops those with "Error message", so the remaining lines can
     * be matched exactly.
     */
    private List<String> uploadLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PenupHelper.tag))
            if (item.msg.startsWith("[PostDialog]") && !item.msg.contains("Error message"))
                lines.add(item.msg);
        return lines;
    }

    /**
     * Runs at least one round of 20 ms looper time plus a 10 ms sleep, up to 500 rounds. The
     * condition is checked again at the end, so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        int i = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (!done.getAsBoolean() && ++i < 500);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Buttons are matched by their visible text against the string resource; no match throws an
     * AssertionError naming that text.
     */
    private Button button(Dialog dialog, int textId) {
        for (Button button : views(dialog, Button.class))
            if (button.getText().toString().equals(activity.getString(textId)))
                return button;
        throw new AssertionError("no button " + activity.getString(textId));
    }

    private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Visits a view before its children, so results come in tree order and get(0) is the first
     * match; a matching ViewGroup is still searched below.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
