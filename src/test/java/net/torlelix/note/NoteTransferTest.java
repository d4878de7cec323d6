/*
 * Exercises the settings backup and restore, and the first-run restore, update and optimize
 * screens, end to end under Robolectric. After each run it checks the data folder and the public
 * Backup folder. Notes are made by BookController and then aged by hand: a page file is rewritten
 * in an older layout, a version marker is renamed, or the note is zipped into a .pen file whose
 * second byte holds a version. Free space is set per path with ShadowStatFs, so a test can make a
 * backup or restore run short of room. The waits mix looper time with real sleeps, so work on
 * other threads can progress while its posts to the main looper are run.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.StorageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Settings backup/restore and the first-run restore, update and optimize screens. */
@RunWith(RobolectricTestRunner.class)
public class NoteTransferTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Removes the public folder left by earlier tests, so the Backup folder holds only what
        // this test writes.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getPublicPensoulDir());
        // Both storages start with 1 << 20 = 1048576 blocks free.
        freeSpace(1 << 20, 1 << 20);
    }

    @Test
    public void settingsBackUpShowsLastTimeAndRestoresIntoAListWithoutTheNotes() throws Exception {
        // Marking the first runs done makes start() open the note list rather than a first-run
        // screen.
        firstRunDone();
        String note = newNote();
        MainActivity main = start();
        ListView rows = openSettings(main);
        // Row 2's detail shows the time of the last backup, or the none string before any backup
        // has been made.
        assertEquals(context.getString(R.string.setting_none_back_up_note), detail(rows, 2));
        assertFalse(NoteUtils.isPenDrawingMode(context));
        // Row 0 opens the input mode dialog, and row 0 of that dialog picks pen.
        clickRow(rows, 0);
        Dialog modes = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) modes.findViewById(R.id.dialog_Radio_list_view);
        clickRow(choices, 0);
        modes.findViewById(R.id.dialog_one_button).performClick();
        // The list is laid out again so the row views are rebuilt and show the new mode.
        lay(rows);
        assertEquals(context.getString(R.string.setting_mode_pen), ((TextView) rows.getChildAt(0).findViewById(R.id.setting_list_item_selected)).getText().toString());
        assertTrue(NoteUtils.isPenDrawingMode(context));

        // Row 1 and then the start button run a backup into the public Backup folder.
        runBackUpRestore(main, rows, 1);
        idleUntil(() -> main.findViewById(R.id.btn_confirm).isShown());
        assertEquals(context.getString(R.string.note_back_up_restore_success), text(main, R.id.tv_note_back_up_restore_detail));
        main.findViewById(R.id.btn_confirm).performClick();
        File[] backups = new File(NoteUtils.getPublicPensoulDir() + "/Backup").listFiles();
        assertEquals(1, backups.length);
        // The backup's time is the digits of its file name read as milliseconds, so a name like
        // Backup_1000.dat gives 1000.
        Date time = new Date(Long.parseLong(backups[0].getName().replaceAll("\\D", "")));
        // Row 2 then shows that time in the yyyy.MM.dd a hh:mm form.
        assertEquals(context.getString(R.string.setting_last_restore_time, new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(time)), detail(rows, 2));

        // With the data folder gone, row 2 restores it from the single backup.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getDataDir(context));
        runBackUpRestore(main, rows, 2);
        idleUntil(() -> main.findViewById(R.id.btn_confirm).isShown());
        assertTrue(new File(NoteUtils.getDataDir(context) + "/" + note + "/data.book").isFile());
        assertTrue(new File(NoteUtils.getDataDir(context) + "/" + note + "/fxdata/Page_0/data.page").isFile());
        main.findViewById(R.id.btn_confirm).performClick();
        // The side menu is shown directly and My notes is chosen, so the list reloads and shows
        // the restored note by name.
        main.showSideMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.menu_item_my_note).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> shown = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(shown, note, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(main.getCurrentFragment() instanceof NoteListFragment && shown.size() > 0);
    }

    @Test
    public void shortSpaceAndDamagedBackupGiveTheErrorAndRetryOrFinish() throws Exception {
        firstRunDone();
        String note = newNote();
        // With no external space the backup fails at once, with no idling, and shows the
        // not-enough-storage text.
        freeSpace(0, 1 << 20);
        MainActivity main = start();
        ListView rows = openSettings(main);
        runBackUpRestore(main, rows, 1);
        assertTrue(text(main, R.id.tv_note_back_up_restore_detail).startsWith("Not enough storage space."));
        main.findViewById(R.id.btn_confirm).performClick();

        // With space back, a backup succeeds and leaves a file to restore from.
        freeSpace(1 << 20, 1 << 20);
        runBackUpRestore(main, rows, 1);
        idleUntil(() -> main.findViewById(R.id.btn_confirm).isShown());
        main.findViewById(R.id.btn_confirm).performClick();
        // With no internal space the restore fails once its work has run, with the same text.
        freeSpace(1 << 20, 0);
        runBackUpRestore(main, rows, 2);
        idleUntil(() -> main.findViewById(R.id.btn_confirm).isShown());
        assertTrue(text(main, R.id.tv_note_back_up_restore_detail).startsWith("Not enough storage space."));
        main.findViewById(R.id.btn_confirm).performClick();

        freeSpace(1 << 20, 1 << 20);
        // The only backup is overwritten with bytes that are not a zip.
        FileOutputStream out = new FileOutputStream(new File(NoteUtils.getPublicPensoulDir() + "/Backup").listFiles()[0]);
        out.write("not a zip".getBytes());
        out.close();
        runBackUpRestore(main, rows, 2);
        // The unreadable backup brings up a retry dialog with the unknown-error text; its positive
        // button retries, and the retry fails again.
        Dialog retry = waitForDialog();
        assertEquals(context.getString(R.string.note_back_up_restore_unknown_error), ((TextView) retry.findViewById(R.id.dialog_message)).getText().toString());
        retry.findViewById(R.id.dialog_positive).performClick();
        Dialog again = waitForDialog();
        // The negative button gives up: the backup and restore layout closes and the existing
        // note's data.book is still there.
        again.findViewById(R.id.dialog_negative).performClick();
        assertFalse(main.findViewById(R.id.layout_note_back_up_restore).isShown());
        assertTrue(new File(NoteUtils.getDataDir(context) + "/" + note + "/data.book").isFile());
    }

    @Test
    public void firstRunWithALegacyBackupRestoresAndOptimizesIt() throws Exception {
        // No first-run flags are cleared here, so start() shows a first-run screen chosen from
        // what is on disk.
        String note = newNote();
        // The page file is rewritten in the older layout that writeVersion3Page produces.
        writeVersion3Page(NoteUtils.getPensoulDir(context) + "/" + note);
        // The note becomes a version 3 .pen in the public Old folder, and its folders are removed.
        File pen = penFile(note, NoteUtils.getPublicPensoulDir() + "/Old", 3);
        File backup = new File(NoteUtils.getPublicPensoulDir() + "/Backup/Backup_1000.dat");
        backup.getParentFile().mkdirs();
        // An empty time_1000.tmp goes at the archive root, and the .pen goes under a Data folder,
        // both added to Backup_1000.dat.
        File time = new File(pen.getParent(), "time_1000.tmp");
        time.createNewFile();
        ZipFile zip = new ZipFile(backup);
        ZipParameters params = new ZipParameters();
        // Method 8 is deflate, and encryption uses zip4j's method 0, standard zip encryption with
        // a password.
        params.setCompressionMethod(8);
        params.setEncryptFiles(true);
        params.setEncryptionMethod(0);
        params.setPassword("1000!");
        zip.addFile(time, params);
        params.setRootFolderInZip("Data");
        zip.addFile(pen, params);
        // Removing the app's pen file folder leaves the backup as the only source of the note.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getPenfileDir(context));

        MainActivity main = start();
        // A legacy backup on disk makes the restore screen come first.
        assertTrue(main.getCurrentFragment() instanceof RestoreAppFragment);
        main.findViewById(R.id.btn_restore_start).performClick();
        // The optimize screen follows the restore, and the wait ends when its confirm button
        // shows.
        idleUntil(() -> main.getCurrentFragment() instanceof OptimizeAppFragment && main.findViewById(R.id.btn_optimize_confirm).isShown());
        assertTrue(new File(NoteUtils.getDataDir(context) + "/" + note + "/data.book").isFile());
        // The restored note stays at version 3, and the .pen is not left in the data folder.
        assertEquals(3, StorageManager.getVersionFromFolder(NoteUtils.getDataDir(context) + "/" + note));
        assertFalse(new File(NoteUtils.getDataDir(context), pen.getName()).exists());
        // The restore clears first-run flags 0 and 3.
        assertFalse(NoteUtils.isFirstRun(context, 0) || NoteUtils.isFirstRun(context, 3));
    }

    @Test
    public void firstRunWithOldPublicPenFilesImportsAndConvertsThem() throws Exception {
        String note = newNote();
        writeVersion3Page(NoteUtils.getPensoulDir(context) + "/" + note);
        // A version 3 .pen in the public Data folder leads to the update screen instead.
        penFile(note, NoteUtils.getPublicPensoulDir() + "/Data", 3);

        MainActivity main = start();
        assertTrue(main.getCurrentFragment() instanceof UpdateAppFragment);
        main.findViewById(R.id.btn_update_start).performClick();
        idleUntil(() -> main.findViewById(R.id.btn_update_confirm).isShown());
        assertEquals(context.getString(R.string.update_notice_complete), text(main, R.id.tv_update_info));
        String folder = NoteUtils.getDataDir(context) + "/" + note;
        // The update converts the note to version 4 and rewrites its page file.
        assertEquals(4, StorageManager.getVersionFromFolder(folder));
        assertVersion4Page(folder);
        // The update clears first-run flag 1.
        assertFalse(NoteUtils.isFirstRun(context, 1));
    }

    @Test
    public void firstRunWithInternalPenFilesOptimizesThem() throws Exception {
        String note = newNote();
        // A version 4 .pen inside the data folder leads to the optimize screen.
        File pen = penFile(note, NoteUtils.getDataDir(context), 4);

        MainActivity main = start();
        assertTrue(main.getCurrentFragment() instanceof OptimizeAppFragment);
        main.findViewById(R.id.btn_optimize_start).performClick();
        idleUntil(() -> main.findViewById(R.id.btn_optimize_confirm).isShown());
        assertEquals(context.getString(R.string.optimize_notice_complete), text(main, R.id.tv_optimize_info));
        // Optimizing unpacks the note's page folder and deletes the .pen.
        assertFalse(pen.exists());
        assertTrue(new File(NoteUtils.getDataDir(context) + "/" + note + "/fxdata/Page_0/data.page").isFile());
        main.findViewById(R.id.btn_optimize_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Flag 2 is still set, so confirm moves on to the guide.
        assertTrue(main.getCurrentFragment() instanceof GuideFragment);
    }

    @Test
    public void aPenFileThatDoesNotUnpackIsNotReportedDone() throws Exception {
        File pen = new File(NoteUtils.getDataDir(context), "Broken.pen");
        pen.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(pen);
        out.write("not a zip".getBytes());
        out.close();

        MainActivity main = start();
        main.findViewById(R.id.btn_optimize_start).performClick();
        // Optimizing that file brings up an error dialog, and the screen keeps its start button
        // instead of showing confirm.
        waitForDialog();
        assertFalse(main.findViewById(R.id.btn_optimize_confirm).isShown());
        assertTrue(main.findViewById(R.id.btn_optimize_start).isShown());
    }

    private static void writeVersion3Page(String folder) throws IOException {
        // Writes three ints, four floats, four ints and twelve floats, 92 bytes in all, at offsets
        // 0, 12, 28 and 44; offset 36 holds the 0 written third among the four ints.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(folder + "/fxdata/Page_0/data.page"));
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(80);
        for (int i = 0; i < 4; i++) out.writeFloat(0.5f);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(48);
        for (int i = 0; i < 12; i++) out.writeFloat(10 + i);
        out.close();
    }

    private static void assertVersion4Page(String folder) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(folder + "/fxdata/Page_0/data.page"));
        // A converted page starts with 4 and then 1.
        assertEquals(4, in.readInt());
        assertEquals(1, in.readInt());
        in.close();
    }

    /** The note zipped the way the app packs a note (data version byte set as old files carry it). */
    private File penFile(String note, String dir, int version) throws IOException {
        File pen = new File(dir, note + ".pen");
        pen.getParentFile().mkdirs();
        // The .pen is made from page 0 of the note in the pensoul folder.
        assertTrue(StorageManager.genZipPage(NoteUtils.getPensoulDir(context), note, pen.getPath(), 0));
        // Both the unpacked copy under dir and the note in the data folder are removed, so only
        // the .pen is left to bring the note back.
        StorageManager.deleteDirectoryRecursive(dir + "/" + note);
        StorageManager.deleteDirectoryRecursive(NoteUtils.getDataDir(context) + "/" + note);
        RandomAccessFile file = new RandomAccessFile(pen, "rw");
        // Overwrites the byte at offset 1 with the version; write(int) keeps only the low eight
        // bits.
        file.seek(1);
        file.write(version);
        file.close();
        return pen;
    }

    @Test
    public void openingAnOldVersionNoteConvertsItFirst() throws Exception {
        firstRunDone();
        String note = newNote();
        String folder = NoteUtils.getDataDir(context) + "/" + note;
        writeVersion3Page(folder);
        // The marker file named for version 4 is renamed to name version 3, to match the older
        // page layout just written.
        new File(folder, "ver_4.tmp").renameTo(new File(folder, "ver_3.tmp"));
        // Opening the note converts it before the canvas starts.
        assertCanvasStarts(tapFirstNote());
        assertEquals(4, StorageManager.getVersionFromFolder(folder));
        assertVersion4Page(folder);
    }

    @Test
    public void aVersion1NoteWithAShortStrokeConvertsToo() throws Exception {
        firstRunDone();
        String note = newNote();
        String folder = NoteUtils.getDataDir(context) + "/" + note;
        writeVersion3Page(folder);
        // Version 1 lays a stroke out as version 3 does; this one has stateNum 3 and one joint.
        RandomAccessFile page = new RandomAccessFile(folder + "/fxdata/Page_0/data.page", "rw");
        // Offset 36 is the third of the four ints after the first floats, written as 0, and it now
        // becomes 3.
        page.seek(36);
        page.writeInt(3);
        page.close();
        // The marker now names version 1.
        new File(folder, "ver_4.tmp").renameTo(new File(folder, "ver_1.tmp"));
        MainActivity main = tapFirstNote();
        // The loading circle reposts itself at once, so idling would not end while the
        // conversion runs: one main thread task a step.
        for (int i = 0; i < 400 && StorageManager.getVersionFromFolder(folder) != 4; i++) {
            // Runs one task at a time with 25 ms real sleeps, up to 400 rounds or about 10 s,
            // until the folder reads version 4.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(25);
        }
        assertEquals(4, StorageManager.getVersionFromFolder(folder));
        assertCanvasStarts(main);
        assertVersion4Page(folder);
    }

    /** Taps the first note's thumbnail in the list. */
    private MainActivity tapFirstNote() throws Exception {
        MainActivity main = start();
        // A second of looper time lets the list lay out its thumbnails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View strip = find(main.getWindow().getDecorView(), HorizontalListView.class);
        View thumb = ((ViewGroup) strip).getChildAt(0);
        int[] at = new int[2];
        thumb.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the event times are t and t + 50.
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + action * 50, action, at[0] + thumb.getWidth() / 2f, at[1] + thumb.getHeight() / 2f, 0));
        }
        return main;
    }

    private static void assertCanvasStarts(MainActivity main) throws InterruptedException {
        // Waits for any started activity, then checks that it is the canvas.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(CanvasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private void firstRunDone() {
        // Keys 0 to 3 cover every first-run flag the tests use.
        for (int i = 0; i < 4; i++) NoteUtils.setFirstRun(context, i, false);
    }

    private void freeSpace(int external, int data) {
        // Each figure is registered for total, free and available blocks alike: external for the
        // external root and the public folder, data for the data root and the app files folder.
        for (String path : new String[] {Environment.getExternalStorageDirectory().getPath(), NoteUtils.getPublicPensoulDir()}) {
            ShadowStatFs.registerStats(path, external, external, external);
        }
        for (String path : new String[] {Environment.getDataDirectory().getPath(), context.getFilesDir().getPath()}) {
            ShadowStatFs.registerStats(path, data, data, data);
        }
    }

    private static void runBackUpRestore(MainActivity main, ListView rows, int row) {
        clickRow(rows, row);
        main.findViewById(R.id.btn_back_up_start).performClick();
    }

    private String newNote() {
        // Creates a 40 by 60 note with the next cover colour from cycleCoverColor and returns its
        // name.
        return BookController.createNote(40, 60, new int[] {200, 120, 40}, NoteUtils.cycleCoverColor(context),
                NoteUtils.getPensoulDir(context), NoteUtils.getPenfileDir(context));
    }

    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs all due main looper tasks, so start-up picks its first screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ListView openSettings(MainActivity main) {
        main.findViewById(R.id.side_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.menu_item_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tests use setting rows as 0 input mode, 1 backup, and 2 restore with the last backup
        // time.
        assertTrue(main.getCurrentFragment() instanceof SettingFragment);
        return (ListView) main.findViewById(R.id.listView_setting);
    }

    private static void clickRow(ListView rows, int position) {
        // ListView makes row views only during layout, so it is laid out before getChildAt.
        lay(rows);
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    private static String detail(ListView rows, int position) {
        lay(rows);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.setting_list_item_last_details)).getText().toString();
    }

    private static void lay(View view) {
        // 800 by 1200 pixels, exact in both directions, for every layout in this file.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1200);
    }

    private static View find(View view, Class<?> type) {
        // No visibility check is made, and the first match in depth-first order is returned.
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog waitForDialog() throws InterruptedException {
        // Captured first, so only a dialog that appears after this call ends the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of 10 ms looper time plus a 5 ms real sleep, so 20 s of looper time
        // and at least 10 s real.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
