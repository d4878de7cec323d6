/*
 * Runs MainActivity under Robolectric and drives it by clicks, touch events and menu items. It
 * goes through the first-run guide, the note list pager, the side menu and each note's settings
 * dialog, checking both the screen and the files on disk. Most tests first mark the four first-run
 * flags done and create notes through BookController, then start the activity and run the main
 * looper for a while. One test starts fresh so that the guide shows. The main looper is paused, so
 * the helpers advance it with idle or poll with waitFor and awaitReal. The controller field keeps
 * the activity's lifecycle so that results from other screens can be delivered after a stop.
 */
package net.torlelix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlelix.fxpen.BookController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the start, the note list, the side menu and the guide, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start(); receiveResult and the cover test use it to move the activity through stop,
	 * restart and resume.
	 */
	private org.robolectric.android.controller.ActivityController<MainActivity> controller;

	private MainActivity start() {
		// Free-space queries for "/" report 100000 blocks total, free and available.
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		MainActivity a = (controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup()).get();
		// Half a second of main looper time lets start-up work posted during setup run.
		idle(500);
		return a;
	}

	/** A later run: the first-run screens are done, and these notes were made by the note writer. */
	private MainActivity startWithNotes(int notes) {
		// Clearing keys 0 to 3 marks every first-run screen done, so start() goes straight to the
		// note list.
		for (int key = 0; key < 4; key++)
			NoteUtils.setFirstRun(RuntimeEnvironment.getApplication(), key, false);
		for (int i = 0; i < notes; i++) {
			android.content.Context c = RuntimeEnvironment.getApplication();
			// Each call writes one new one-page note, named Note 01, Note 02 and so on, as the
			// tests below read them.
			BookController.createNote(90, 120, new int[] { 200, 120, 40 }, 0, NoteUtils.getPensoulDir(c), NoteUtils.getPenfileDir(c));
			// Each note is made at a later clock reading than the one before.
			SystemClock.sleep(2);
		}
		return start();
	}

	private static void idle(long ms) {
		// The main looper is paused in these tests; this runs the tasks that fall due within the
		// given span of scheduler time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(BooleanSupplier done) {
		// Polls at most 200 times, each round a 20 ms real sleep plus 50 ms of looper time, so
		// about 4 s real and 10 s of scheduler time pass before the assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			SystemClock.sleep(20);
			idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits in real time, for background threads that the scheduler's clock does not drive. */
	private static void awaitReal(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of a 20 ms real sleep, about 20 s, while the looper still runs
		// whatever those threads post back.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Fragment shown(Activity a) {
		// The fragment currently in the activity's main container, used to tell which screen is
		// up.
		return a.getFragmentManager().findFragmentById(R.id.layout_fragment_container);
	}

	/**
	 * Concatenates the text of each visible TextView, depth-first, each in brackets; a hidden view
	 * hides its whole subtree. A view showing "1 page" contributes "[1 page]", so a check like
	 * contains("1 page]") matches the end of one view's text.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView)
				sb.append('[').append(((TextView) v).getText()).append(']');
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** A finger drag from right to left across the view, as a user turns a page. */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		// Sends ten events 10 ms apart: DOWN at 90% of the width, eight MOVEs stepping 10% left
		// down to 10%, and UP there at t + 90. A second of looper time then lets the pager settle.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, 0));
		idle(1000);
	}

	/** A tap at the centre of the view, sent through the window as the screen sends it. */
	private static void tap(Activity a, View v) {
		// The tap goes through the decor view at window coordinates, so hit testing picks the
		// target rather than a direct click.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = a.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP comes 50 ms after DOWN, which keeps it a short tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(1000);
	}


	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		// Unlike texts, a hidden group is still searched, so a visible match inside it can be
		// returned; only the match itself must be VISIBLE.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View dialogView(int id) {
		// Looks the id up in the dialog that was shown most recently.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** A result back as Android hands it: the stopped activity restarts and starts, gets it, resumes. */
	private void receiveResult(Intent started, int code, Intent data) {
		// Precondition: the activity must already be stopped, as the cover test does with
		// pause().stop().
		controller.restart();
		shadowOf(controller.get()).receiveResult(started, code, data);
		controller.resume();
	}

	/** The current note's settings menu, then its row. */
	private static void noteSettingRow(NoteListFragment list, int row) {
		// The pager keeps neighbouring pages as children, so the child whose layout position
		// equals the current item is chosen, with child 0 as the fallback.
		View page = list.viewPager.getChildAt(0);
		for (int i = 0; i < list.viewPager.getChildCount(); i++)
			if (((PagerLayoutParams) list.viewPager.getChildAt(i).getLayoutParams()).position == list.viewPager.getCurrentItem())
				page = list.viewPager.getChildAt(i);
		// The settings button opens a list dialog whose rows the tests use as 0 rename, 1 cover
		// from the gallery, 3 save images and 4 delete.
		page.findViewById(R.id.btn_note_setting).performClick();
		idle(100);
		android.widget.ListView rows = (android.widget.ListView) dialogView(R.id.dialog_list_view);
		// The row's first visible TextView takes the click, not the row itself.
		find(rows.getChildAt(row), TextView.class).performClick();
		idle(100);
	}

	@Test
	public void firstRunGuideTurnsItsPagesAndStartsWithTheExampleNote() {
		MainActivity a = start();
		// On a fresh install the first screen is the guide.
		GuideFragment guide = (GuideFragment) shown(a);
		int pages = guide.guideItems.size();
		// Start stays disabled until the last guide page, and each swipe moves exactly one page.
		assertFalse(guide.startButton.isEnabled());
		for (int i = 1; i < pages; i++) {
			swipeLeft(guide.pager);
			assertEquals(i, guide.pager.getCurrentItem());
		}
		assertTrue(guide.startButton.isEnabled());

		guide.startButton.performClick();
		// Start hands over to the note list, which then shows the example note, Sample Note.
		waitFor(() -> shown(a) instanceof NoteListFragment);
		idle(1000);
		assertTrue(texts(a.getWindow().getDecorView()).contains("[Sample Note]"));
		// First-run flag 2 is cleared once the guide is done.
		assertFalse(NoteUtils.isFirstRun(a, 2));
	}
	@Test
	public void noteListShowsTheNotesOnDiskWithTheirThumbnailStrip() {
		MainActivity a = startWithNotes(2);
		NoteListFragment list = (NoteListFragment) shown(a);
		String shownTexts = texts(a.getWindow().getDecorView());
		assertTrue(shownTexts, shownTexts.contains("[Note 01]"));
		assertTrue(shownTexts, shownTexts.contains("1 page]"));
		// The pager holds one page per note plus one more, so 2 notes give 3 and no notes give 1.
		assertEquals(3, list.pagerAdapter.getCount());
		// The current page's strip of page thumbnails, whose first child is the note's first page.
		HorizontalListView strip = find(list.viewPager, HorizontalListView.class);
		assertNotNull(strip.getChildAt(0).findViewById(R.id.item_thumbnail));
	}

	@Test
	public void createNoteFromTheEmptyPageAndFromTheMenu() {
		MainActivity a = startWithNotes(0);
		NoteListFragment list = (NoteListFragment) shown(a);
		// With no notes there is one pager page, and it holds the create button.
		assertEquals(1, list.pagerAdapter.getCount());
		list.viewPager.findViewById(R.id.btn_create_empty_note).performClick();
		// Creation is waited on through isCreatingNote, then 2 s of looper time lets the pager
		// refresh.
		waitFor(() -> !list.isCreatingNote());
		idle(2000);
		assertEquals(2, list.pagerAdapter.getCount());
		// New notes are numbered in order: the first is Note 01 in the data folder and the one
		// made from the menu is Note 02.
		assertTrue(new File(NoteUtils.getDataDir(a), "Note 01").isDirectory());

		shadowOf(a).clickMenuItem(R.id.menu_add_note);
		waitFor(() -> !list.isCreatingNote());
		idle(2000);
		assertEquals(3, list.pagerAdapter.getCount());
		assertTrue(new File(NoteUtils.getDataDir(a), "Note 02").isDirectory());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void tappingAPageThumbnailOpensTheNoteInTheCanvas() {
		MainActivity a = startWithNotes(1);
		NoteListFragment list = (NoteListFragment) shown(a);
		HorizontalListView strip = find(list.viewPager, HorizontalListView.class);
		tap(a, strip.getChildAt(0));
		idle(1000);
		// The canvas is started with the note name in book, page 0 and note type 3, the same value
		// as the My notes list mode below.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(CanvasActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Note 01", started.getStringExtra("book"));
		assertEquals(0, started.getIntExtra("page", -1));
		assertEquals(3, started.getIntExtra("extra_note_type", -1));
		// The canvas is then run from that very intent and must load the named note.
		CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, started).setup().get();
		waitFor(() -> canvas.penButton.isEnabled());
		assertEquals("Note 01", canvas.noteName);
	}

	@Test
	public void sideMenuOpensClosesAndSwitchesBetweenMyAndDownloadedNotes() {
		MainActivity a = startWithNotes(1);
		a.findViewById(R.id.side_menu_button).performClick();
		idle(1000);
		// Each toggle is followed by a second of looper time before visibility is read.
		assertTrue(a.isSideMenuVisible());
		a.findViewById(R.id.view_close_side_menu).performClick();
		idle(1000);
		assertFalse(a.isSideMenuVisible());

		a.findViewById(R.id.side_menu_button).performClick();
		idle(1000);
		// Back with the side menu open only closes the menu, and the activity does not finish.
		a.onBackPressed();
		idle(1000);
		assertFalse(a.isSideMenuVisible());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.side_menu_button).performClick();
		idle(1000);
		a.findViewById(R.id.menu_item_download_note).performClick();
		idle(1000);
		// The download item sets list mode 1 and My notes sets 3, as the list fragment reports
		// them.
		assertEquals(1, ((NoteListFragment) shown(a)).getListMode());
		a.findViewById(R.id.side_menu_button).performClick();
		idle(1000);
		a.findViewById(R.id.menu_item_my_note).performClick();
		idle(1000);
		assertEquals(3, ((NoteListFragment) shown(a)).getListMode());
	}

	@Test
	public void renameRefusesAnEmptyOrTakenName() {
		MainActivity a = startWithNotes(2);
		NoteListFragment list = (NoteListFragment) shown(a);
		// Row 0 opens the rename dialog.
		noteSettingRow(list, 0);
		android.widget.EditText input = (android.widget.EditText) dialogView(R.id.dialog_edit_text);
		input.setText("");
		// An empty name is refused: the dialog stays and the input goes back to the current name,
		// Note 01.
		dialogView(R.id.dialog_positive).performClick();
		assertEquals("Note 01", input.getText().toString());
		input.setText("Note 02");
		// A name another note already has, Note 02, is refused the same way.
		dialogView(R.id.dialog_positive).performClick();
		assertEquals("Note 01", input.getText().toString());
		input.setText("Trip");
		dialogView(R.id.dialog_positive).performClick();
		idle(500);
		// A free name renames the note's folder on disk, and the list shows the new name.
		assertTrue(new File(NoteUtils.getDataDir(a), "Trip").isDirectory());
		assertFalse(new File(NoteUtils.getDataDir(a), "Note 01").exists());
		assertTrue(texts(a.getWindow().getDecorView()).contains("[Trip]"));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void coverFromTheGalleryIsCroppedAndShownInTheList() throws Exception {
		MainActivity a = startWithNotes(1);
		NoteListFragment list = (NoteListFragment) shown(a);
		// Row 1 starts a gallery pick with ACTION_PICK.
		noteSettingRow(list, 1);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Pauses and stops the activity while the picker is in front, which receiveResult needs.
		controller.pause().stop();
		// A 400 by 400 solid red PNG written to app storage is returned as the picked image, so
		// any crop of it stays red.
		android.graphics.Bitmap picked = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888);
		picked.eraseColor(android.graphics.Color.RED);
		File image = new File(a.getFilesDir(), "picked.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
			picked.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));

		// The pick result starts the crop screen, which gets the note name as its title.
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("Note 01", crop.getStringExtra("static-title"));
		controller.pause().stop();
		Activity cropper = Robolectric.buildActivity(net.torlelix.note.imagecrop.CropActivity.class, crop).setup().get();
		// These waits use real time, so the crop screen's off-thread loading and saving can
		// finish.
		awaitReal(() -> cropper.findViewById(R.id.saved).isEnabled());
		cropper.findViewById(R.id.saved).performClick();
		awaitReal(() -> cropper.isFinishing());
		// The cropper's own result code and intent go back to the list, which writes
		// book_thumbnail.png into the note folder.
		receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		File cover = new File(new File(NoteUtils.getDataDir(a), "Note 01"), "book_thumbnail.png");
		assertTrue(cover.isFile());
		idle(500);
		android.widget.ImageView shown = (android.widget.ImageView) list.viewPager.findViewById(R.id.img_note_image);
		assertTrue(shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// Pixel (10, 10) of the shown cover is red, so the list shows the cropped gallery image.
		assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10));
	}

	@Test
	public void deleteANote() {
		MainActivity a = startWithNotes(1);
		NoteListFragment list = (NoteListFragment) shown(a);
		// Row 4 asks to delete the note, and the positive button confirms.
		noteSettingRow(list, 4);
		dialogView(R.id.dialog_positive).performClick();
		idle(500);
		assertFalse(new File(NoteUtils.getDataDir(a), "Note 01").exists());
		// Only the extra pager page remains once the single note is gone.
		assertEquals(1, list.pagerAdapter.getCount());
	}

	@Test
	public void saveTheNotePageImagesToThePublicFolder() {
		MainActivity a = startWithNotes(1);
		NoteListFragment list = (NoteListFragment) shown(a);
		// Row 3 saves the page images into the Note subfolder of the public folder.
		noteSettingRow(list, 3);
		dialogView(R.id.dialog_positive).performClick();
		idle(500);
		File[] saved = new File(NoteUtils.getPublicPensoulDir() + "/Note").listFiles();
		assertEquals(1, saved.length);
		// Each save makes one folder, named after the note plus a suffix, with one PNG per page,
		// such as Note 01_P01.png for page 1.
		assertTrue(saved[0].getName().startsWith("Note 01_"));
		assertTrue(new File(saved[0], "Note 01_P01.png").isFile());
	}

	@Test
	public void choosePenOrFingerInput() {
		MainActivity a = startWithNotes(1);
		// Row 0 of the mode dialog is pen and row 1 is finger, so pen ? 1 : 0 picks the mode not
		// in use.
		boolean pen = NoteUtils.isPenDrawingMode(a);
		shadowOf(a).clickMenuItem(R.id.menu_select_mode);
		idle(100);
		android.widget.ListView modes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		int choice = pen ? 1 : 0;
		modes.performItemClick(modes.getChildAt(choice), choice, choice);
		// The choice is applied only by the dialog's single button.
		dialogView(R.id.dialog_one_button).performClick();
		idle(100);
		assertEquals(!pen, NoteUtils.isPenDrawingMode(a));
	}

	@Test
	public void backLeavesTheAppFromTheList() {
		MainActivity a = startWithNotes(1);
		// Back from the list, with no menu open, finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
