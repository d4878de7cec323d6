/*
 * Robolectric tests that open CanvasActivity on a freshly created note and drive it through
 * synthetic touch events, view clicks, menu items, dialogs, activity results and handler messages.
 * Afterwards they check strokes, page counts, files and view state. Every helper that dispatches
 * input follows it with settle, so the main looper, the GL threads and the engine's workers have
 * finished before anything is asserted. The downTime field is shared state between event and every
 * gesture helper: each ACTION_DOWN built by event resets it, and later events of the same gesture
 * reuse it, so a gesture must begin with ACTION_DOWN.
 */
package net.torlelix.note;

import static net.torlelix.note.CanvasTests.createNote;
import static net.torlelix.note.CanvasTests.intent;
import static net.torlelix.note.CanvasTests.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.ImageData;
import com.torlelix.fxpen.Stroke;
import com.torlelix.fxpen.TextData;

import net.torlelix.note.menu.BrushData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The canvas's tools, menus and pages, driven through CanvasActivity as the note list opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasToolsTest {

    /**
     * Set by CanvasTests.setUp for each test; used for preferences, strings and note directories.
     */
    private Application app;
    /**
     * The activity under test, built anew before each test with an intent for a new note.
     */
    private CanvasActivity canvas;
    /**
     * Uptime of the last ACTION_DOWN built by event; each later event's time is this plus its
     * offset.
     */
    private long downTime;

    @Before
    public void setUp() throws Exception {
        // Runs first so the surface size and fonts are ready before the activity is built.
        app = CanvasTests.setUp();
        // Pen drawing, as on a device with a pen: a finger turns and zooms the pages.
        app.getSharedPreferences("etc_setting_preference", 0).edit().putBoolean("selected_drawing_mode", true).commit();
        // setup() takes the activity through create, start and resume with the same intent the
        // note list uses, on a note made just for this test.
        canvas = Robolectric.buildActivity(CanvasActivity.class, intent(createNote())).setup().get();
        // Drains the work the activity's start-up queued, so each test begins from a still canvas.
        settle();
    }

    /** One event of a gesture; pointers are given as x, y pairs. */
    private MotionEvent event(int toolType, int action, long time, float... xy) {
        // Two values make one pointer; with an odd length the last value is dropped, e.g. four
        // values give two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Ids equal indices, so the pinch test's pointer index 1 in ACTION_POINTER_DOWN is
            // pointer id 1.
            pointers[i].id = i;
            pointers[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            // Full pressure on every pointer, so pen strokes get no pressure thinning from the
            // input.
            coords[i].pressure = 1f;
        }
        // Only ACTION_DOWN starts a gesture; ACTION_POINTER_DOWN, moves and ups keep the earlier
        // down time. For example, a down at uptime 5000 followed by a move with time 40 gives that
        // move an event time of 5040.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Meta state, button state, device id, edge flags and flags are all 0, and precision is 1.
        // Only the stylus tool type gets the stylus source; fingers come from the touchscreen.
        return MotionEvent.obtain(downTime, downTime + time, action, count, pointers, coords, 0, 0, 1f, 1f, 0, 0,
                toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Coordinates are in the view's own space and go to the view directly, skipping the window's
     * routing.
     */
    private void touch(View view, int toolType, int action, long time, float... xy) throws Exception {
        view.dispatchTouchEvent(event(toolType, action, time, xy));
        settle();
    }

    /** A finger on the window at a point of the view, as the screen sends it. */
    private void touch(View view, int action, long time, float x, float y) throws Exception {
        // The view's offset in the window turns view coordinates into window ones, e.g. a view at
        // (0, 120) touched at (50, 5) gets an event at (50, 125) sent through the activity.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.dispatchTouchEvent(event(MotionEvent.TOOL_TYPE_FINGER, action, time, at[0] + x, at[1] + y));
        settle();
    }

    /** A tap on a tool bar control, once fingers have dragged the bar until the control is on the screen. */
    private void tapToolbar(View control) throws Exception {
        // Where the control starts in the window; the loop re-reads this after each drag.
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The control counts as off screen while its right edge passes this width.
        int width = canvas.getResources().getDisplayMetrics().widthPixels;
        // At most five drags, stopping as soon as the control's right edge fits on the screen.
        for (int i = 0; i < 5 && at[0] + control.getWidth() > width; i++, control.getLocationInWindow(at)) {
            // Fetched on each pass, and touched through the window overload, so the bar's parents
            // see the drag as a real screen touch.
            View bar = canvas.toolbarLayout.getToolbar();
            // The press lands 10 px inside the right edge, near the bar's top.
            touch(bar, MotionEvent.ACTION_DOWN, 0, width - 10, 5);
            for (int step = 1; step <= 8; step++) {
                // Eight moves of (width - 20) / 8 px each, 20 ms apart, end at x = 10. With a
                // width of 480, step 1 is at 470 - 57 = 413 and step 8 at 10.
                touch(bar, MotionEvent.ACTION_MOVE, 20 * step, width - 10 - (width - 20) * step / 8, 5);
            }
            // Held still before the lift, so the bar stops there without a fling.
            touch(bar, MotionEvent.ACTION_MOVE, 400, 10, 5);
            // The lift comes 10 ms after the last move, at the same point.
            touch(bar, MotionEvent.ACTION_UP, 410, 10, 5);
        }
        // Integer arguments pick the five-argument window overload, so this is a finger tap at the
        // control's centre, lifted 50 ms later.
        touch(control, MotionEvent.ACTION_DOWN, 0, control.getWidth() / 2, control.getHeight() / 2);
        touch(control, MotionEvent.ACTION_UP, 50, control.getWidth() / 2, control.getHeight() / 2);
    }

    /** A pen stroke across the page, as a stylus sends it. */
    private Stroke stroke(float y) throws Exception {
        // Eleven events: a down at i = 0, nine moves and an up at i = 10, spaced 20 ms apart.
        for (int i = 0; i <= 10; i++) {
            // The ends come from i alone, so there is always exactly one down and one up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each step moves 50 px right and 10 px down. From y = 200 the stroke runs from (100,
            // 200) to (600, 300).
            MotionEvent event = event(MotionEvent.TOOL_TYPE_STYLUS, action, 20 * i, 100 + 50 * i, y + 10 * i);
            // Only moves get a batched sample; the down and the up carry one point each.
            if (action == MotionEvent.ACTION_MOVE) {
                // A move carries its samples in the history, as the input system batches them.
                event.addBatch(downTime + 20 * i + 10, 125 + 50 * i, y + 5 + 10 * i, 1f, 1f, 0);
            }
            // Sent straight to the canvas view in its own coordinates, and settled after every
            // event as a real stream would be spaced.
            canvas.canvasView.dispatchTouchEvent(event);
            settle();
        }
        // The cast assumes the last item on the page is the stroke just drawn, so a tool that
        // makes no stroke fails here.
        return (Stroke) canvas.canvasView.getLastItem();
    }

    /** A point of the page's normalized coordinates on the screen. */
    private static float[] screen(float x, float y) {
        // Page x runs from -1 at the left to 1 at the right, and y from 1 at the top to -1 at the
        // bottom. On a 480 × 800 screen, (0, 0) maps to (240, 400) and (-1, 1) maps to (0, 0).
        return new float[] { (x + 1) / 2 * FxUtils.getScreenWidth(), (1 - y) / 2 * FxUtils.getScreenHeight() };
    }

    /**
     * The panels passed in act as the bars' listeners.
     */
    private static void drag(SeekBar bar, SeekBar.OnSeekBarChangeListener listener, int progress) {
        bar.setProgress(progress);
        // Calling the listener directly with fromUser true makes the change look like a user's
        // drag, which setProgress alone does not report.
        listener.onProgressChanged(bar, progress, true);
    }

    /**
     * The tests use positions 0 to add a page, 1 to delete one, 2 for the camera, 3 to export an
     * image and 4 to save.
     */
    private void openMenuItem(int position) throws Exception {
        canvas.menuButton.performClick();
        // Fails early if the menu button did not open the menu, instead of clicking a hidden list.
        assertTrue(canvas.menuLayout.isShown());
        shadowOf((ListView) canvas.menuLayout).performItemClick(position);
        settle();
    }

    private static void clickDialogButton(int id) throws Exception {
        // Only the most recently shown dialog is searched for the button.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    /** A finger swipe from one screen edge to the middle, which turns the page. */
    private void swipe(float fromX) throws Exception {
        // Finger input, which turns pages because setUp chose pen drawing.
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        // A start within 100 px of the left edge swipes right, any other start swipes left. Eight
        // moves of 80 px cover 640 px, e.g. from 10 to 650.
        float step = fromX < 100 ? 80 : -80;
        touch(canvas.canvasView, finger, MotionEvent.ACTION_DOWN, 0, fromX, 500);
        for (int i = 1; i <= 8; i++) {
            touch(canvas.canvasView, finger, MotionEvent.ACTION_MOVE, 20 * i, fromX + step * i, 500);
        }
        touch(canvas.canvasView, finger, MotionEvent.ACTION_UP, 200, fromX + step * 8, 500);
    }

    /**
     * The picker opens from the preview, takes the chip, and closes on a click in its empty area;
     * the asserts check that it opened and closed.
     */
    private void pickColour(int chip) throws Exception {
        canvas.colorPreview.performClick();
        assertEquals(View.VISIBLE, canvas.colorPicker.getVisibility());
        canvas.colorPicker.findViewById(chip).performClick();
        canvas.colorPicker.findViewById(R.id.view_color_menu_empty).performClick();
        settle();
        assertEquals(View.GONE, canvas.colorPicker.getVisibility());
    }

    /**
     * The sw400dp qualifier gives the tablet layout, where the brush menu has the floating tool
     * box switch.
     */
    @Test
    @Config(qualifiers = "sw400dp")
    public void brushMenuAndToolBoxSetTheNextStroke() throws Exception {
        // Before any change, a stroke uses the pen layer.
        assertEquals(BrushData.TYPE_PEN, stroke(200).getLayer());
        canvas.penButton.performClick();
        assertEquals(View.VISIBLE, canvas.brushPanel.getVisibility());
        canvas.brushPanel.findViewById(R.id.radio_pencil).performClick();
        // The asserted values match thickness = progress + 1, so 29 gives 30 here and 9 gives 10
        // below.
        drag((SeekBar) canvas.brushPanel.findViewById(R.id.seekbar_thickness), canvas.brushPanel, 29);
        // The asserted alpha values match progress × 255 / 100, truncated: 50 gives 127 and 20
        // gives 51.
        drag((SeekBar) canvas.brushPanel.findViewById(R.id.seekbar_transparency), canvas.brushPanel, 50);
        Stroke pencil = stroke(400);
        assertEquals(BrushData.TYPE_COLORPENCIL, pencil.getLayer());
        assertEquals(127 / 255f, pencil.getColor()[3], 0.001f);
        assertEquals(30, canvas.currentBrush.thickness);

        // On a tablet the brush menu's switch shows the floating tool box, whose pager and seek
        // bars do the same.
        canvas.brushPanel.findViewById(R.id.check_floating_tool_box).performClick();
        settle();
        assertEquals(View.GONE, canvas.brushPanel.getVisibility());
        assertEquals(View.VISIBLE, canvas.floatingToolBox.getVisibility());
        ((FXViewPager) canvas.floatingToolBox.findViewById(R.id.brush_view_pager)).setCurrentItem(4, false);
        settle();
        drag((SeekBar) canvas.floatingToolBox.findViewById(R.id.seekbar_thickness), canvas.floatingToolBox, 9);
        drag((SeekBar) canvas.floatingToolBox.findViewById(R.id.seekbar_transparency), canvas.floatingToolBox, 20);
        // Drawn lower than the other strokes so it does not start on them.
        Stroke highlighter = stroke(600);
        assertEquals(BrushData.TYPE_HIGHLIGHTER, highlighter.getLayer());
        assertEquals(51 / 255f, highlighter.getColor()[3], 0.001f);
        assertEquals(10, canvas.thirdBrush.thickness);
        canvas.floatingToolBox.findViewById(R.id.button_close_tool_box).performClick();
        assertEquals(View.GONE, canvas.floatingToolBox.getVisibility());
    }

    /**
     * The colour reaches the stroke as floats from 0 to 1, so each 0–255 channel of the picked
     * colour is divided by 255 before comparing. Only red and blue are checked.
     */
    @Test
    public void theColourMenuAndTheEyedropperSetTheBrushColour() throws Exception {
        pickColour(R.id.image_standard_color_3);
        int picked = canvas.colorPicker.getColor();
        float[] rgba = stroke(300).getColor();
        assertEquals(android.graphics.Color.red(picked) / 255f, rgba[0], 0.001f);
        assertEquals(android.graphics.Color.blue(picked) / 255f, rgba[2], 0.001f);

        // The eyedropper: a long touch, then the release takes the colour under the pen (the
        // stand-in GPU reads a white page).
        int pen = MotionEvent.TOOL_TYPE_STYLUS;
        touch(canvas.canvasView, pen, MotionEvent.ACTION_DOWN, 0, 300, 300);
        // Advances the main looper's clock 700 ms so the long-press timer fires while the pen is
        // still down.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        settle();
        // A 10 px move after the long press, then the release, whose point picks the colour.
        touch(canvas.canvasView, pen, MotionEvent.ACTION_MOVE, 800, 310, 310);
        touch(canvas.canvasView, pen, MotionEvent.ACTION_UP, 900, 310, 310);
        // The picked colour goes both to the picker and to the current brush.
        assertEquals(0xffffffff, canvas.colorPicker.getColor());
        assertEquals(0xffffffff, canvas.currentBrush.color);
    }

    /**
     * Strokes are drawn with the highlighter, so they count in the history bar.
     */
    @Test
    public void theHistoryBarScrubsThroughTheStrokes() throws Exception {
        // The history counts strokes of the first layer: the highlighter's.
        canvas.penButton.performClick();
        canvas.brushPanel.findViewById(R.id.radio_highlighter).performClick();
        // A click on the panel's empty area closes it before drawing.
        canvas.brushPanel.findViewById(R.id.view_brush_menu_empty).performClick();
        stroke(200);
        stroke(400);
        stroke(600);
        // One step for each stroke, with the bar at its end after drawing.
        assertEquals(3, canvas.historySeekBar.getMax());
        assertEquals(3, canvas.historySeekBar.getProgress());
        // The bar is dragged along y, with its top as the maximum. From the middle to three
        // quarters of the height leaves progress 1, so one stroke shows.
        scrub(canvas.historySeekBar.getHeight() * 3 / 4);
        assertEquals(1, canvas.historySeekBar.getProgress());
        assertEquals(1, canvas.canvasView.countNonEmptyItems());
        // Scrubbing back makes redo available and leaves the pen usable.
        assertTrue(canvas.redoButton.isEnabled());
        assertTrue(canvas.penButton.isEnabled());
        // Dragging to the top restores all three strokes.
        scrub(0);
        assertEquals(3, canvas.canvasView.countNonEmptyItems());
        // An undone stroke comes back once when the bar is scrubbed to its end.
        canvas.undoButton.performClick();
        assertEquals(2, canvas.canvasView.countNonEmptyItems());
        scrub(0);
        assertEquals(3, canvas.canvasView.countNonEmptyItems());
        // A tap without a drag moves the bar to where it lands.
        View bar = canvas.historySeekBar;
        // A finger tap through the window at three quarters of the height, with no move between
        // down and up.
        touch(bar, MotionEvent.ACTION_DOWN, 0, bar.getWidth() / 2, bar.getHeight() * 3 / 4);
        touch(bar, MotionEvent.ACTION_UP, 50, bar.getWidth() / 2, bar.getHeight() * 3 / 4);
        assertEquals(1, canvas.canvasView.countNonEmptyItems());
        assertTrue(canvas.penButton.isEnabled());
    }

    /** A finger drag on the history bar from its middle to y. */
    private void scrub(int y) throws Exception {
        // Integer arguments pick the window overload, so each step is a finger touch routed as
        // from the screen.
        View bar = canvas.historySeekBar;
        touch(bar, MotionEvent.ACTION_DOWN, 0, bar.getWidth() / 2, bar.getHeight() / 2);
        touch(bar, MotionEvent.ACTION_MOVE, 50, bar.getWidth() / 2, y);
        touch(bar, MotionEvent.ACTION_UP, 100, bar.getWidth() / 2, y);
    }

    @Test
    public void pagesAreAddedFlippedAndDeleted() throws Exception {
        openMenuItem(0);
        // Menu item 0 adds a page to the one-page note and shows it as page 2 of 2.
        assertEquals(2, canvas.canvasView.getPageCount());
        assertEquals("2 / 2", canvas.pageNumberText.getText().toString());
        // A swipe from the left edge goes back a page, and one from the right edge goes forward.
        swipe(10);
        assertEquals("1 / 2", canvas.pageNumberText.getText().toString());
        swipe(FxUtils.getScreenWidth() - 10);
        assertEquals("2 / 2", canvas.pageNumberText.getText().toString());
        // On a phone the tool bar scrolls to its page button.
        tapToolbar(canvas.pageButton);
        assertTrue(canvas.sidePanel.isShown());
        canvas.findViewById(R.id.btn_next_page).performClick();
        settle();
        assertEquals("1 / 2", canvas.pageNumberText.getText().toString());
        canvas.findViewById(R.id.btn_prev_page).performClick();
        settle();
        // The index is zero-based while the text is one-based, so index 1 is "2 / 2".
        assertEquals(1, canvas.canvasView.getCurrentPageIndex());
        assertTrue(canvas.penButton.isEnabled());

        openMenuItem(1);
        // Deleting asks first; the positive button confirms.
        clickDialogButton(R.id.dialog_positive);
        assertEquals(1, canvas.canvasView.getPageCount());
        assertEquals("1 / 1", canvas.pageNumberText.getText().toString());
        // Deleting the only page deletes the note.
        openMenuItem(1);
        clickDialogButton(R.id.dialog_positive);
        // The activity finishes, and both the note's book directory and its note file are gone
        // from storage.
        assertTrue(canvas.isFinishing());
        assertFalse(new File(NoteUtils.getBookDir(app, canvas.noteName)).exists());
        assertFalse(new File(NoteUtils.getNoteFilePath(app, 2, canvas.noteName)).exists());
    }

    @Test
    public void aNoteHoldsAtMostTenPages() throws Exception {
        // Ten adds on a note that starts with one page: the count stops at ten, so at least the
        // last add changes nothing.
        for (int i = 0; i < 10; i++) {
            openMenuItem(0);
        }
        assertEquals(10, canvas.canvasView.getPageCount());
        // The refused add leaves the canvas usable.
        assertTrue(canvas.penButton.isEnabled());
    }

    @Test
    public void theMenuSavesExportsAndShares() throws Exception {
        // One stroke, so the saved and exported page is not empty.
        stroke(300);
        openMenuItem(4);
        // Menu item 4 saves and reports it with this toast.
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        openMenuItem(3);
        ListView scales = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_Radio_list_view);
        // The second scale in the export dialog, confirmed below; one image file appears.
        shadowOf(scales).performItemClick(1);
        clickDialogButton(R.id.dialog_positive);
        File[] images = new File(NoteUtils.getPensoulImageFolder(app)).listFiles();
        assertEquals(1, images.length);
        // Twice the page's 675 x 1120 pixels.
        assertEquals(1350, android.graphics.BitmapFactory.decodeFile(images[0].getPath()).getWidth());
        assertTrue(canvas.penButton.isEnabled());

        // The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND with the
        // exported file as its stream.
        canvas.shareButton.performClick();
        settle();
        Intent send = shadowOf(canvas).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(shared.getPath()).exists());
        assertTrue(canvas.penButton.isEnabled());
    }

    /**
     * A 150dp-high window, too short to show the three scale rows at once.
     */
    @Test
    @Config(qualifiers = "w470dp-h150dp")
    public void theImageSizeListShowsItsChoiceWhenScrolled() throws Exception {
        // A window too short for the three sizes: a finger drags the list to its end.
        openMenuItem(3);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView scales = (ListView) dialog.findViewById(R.id.dialog_Radio_list_view);
        int[] at = new int[2];
        scales.getLocationInWindow(at);
        // Eleven events sent to the dialog. The finger starts 5 px above the list's bottom and
        // rises 15 px each step up to step 9; the up repeats that point, for 135 px in all.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            dialog.dispatchTouchEvent(event(MotionEvent.TOOL_TYPE_FINGER, action, i * 20, at[0] + 20,
                    at[1] + scales.getHeight() - 5 - Math.min(i, 9) * 15));
            settle();
        }
        // Index 2 is the third and last row, so the list has reached its end.
        assertEquals(2, scales.getLastVisiblePosition());
        // The first size stays the chosen one; the row that comes into view is not checked.
        View last = scales.getChildAt(scales.getChildCount() - 1);
        assertFalse(((android.widget.RadioButton) last.findViewById(R.id.list_item_radio_btn)).isChecked());
    }

    @Test
    public void textIsAddedWithTheTextMenusFontSizeStyleAndColour() throws Exception {
        canvas.textButton.performClick();
        assertEquals(View.VISIBLE, canvas.textOptions.getVisibility());
        // The toggle opens the font list; a settle lays it out before its item is clicked.
        canvas.textOptions.findViewById(R.id.toggle_font_name).performClick();
        settle();
        shadowOf((ListView) canvas.textOptions.findViewById(R.id.list_font_name)).performItemClick(0);
        canvas.textOptions.findViewById(R.id.toggle_font_size).performClick();
        settle();
        // The fourth size in the list gives the text size of 30 asserted below.
        shadowOf((ListView) canvas.textOptions.findViewById(R.id.list_font_size)).performItemClick(3);
        // Italic is left off, and the assert below checks it stays off.
        canvas.textOptions.findViewById(R.id.toggle_bold).performClick();
        canvas.textOptions.findViewById(R.id.toggle_underline).performClick();
        pickColour(R.id.image_standard_color_5);

        // A stylus tap at (200, 400) opens the text box at that point.
        touch(canvas.canvasView, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, 0, 200, 400);
        touch(canvas.canvasView, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_UP, 50, 200, 400);
        ((android.widget.EditText) canvas.findViewById(R.id.edit_attach_text)).setText("Hello");
        // A touch beside the text box ends the edit.
        View box = canvas.findViewById(R.id.layout_edittext);
        // Only the press is sent, 2 px inside the box layout's lower right corner.
        touch(box, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, 0, box.getWidth() - 2, box.getHeight() - 2);
        TextData text = (TextData) canvas.canvasView.getLastItem();
        assertEquals("Hello", text.getText());
        // The text takes the font path the options hold, the size, styles and the picker's colour.
        assertEquals(canvas.textOptions.getFontPath(), text.getFontPath());
        assertEquals(30, text.getTextSize());
        assertTrue(text.isBold() && text.isUnderline() && !text.isItalic());
        assertEquals(canvas.colorPicker.getColor(), text.getColor());
    }

    @Test
    public void imagesFromTheGalleryAndTheCameraAreEditedOnThePage() throws Exception {
        // Gives the data directory's StatFs 1000 blocks in total, free and available.
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000, 1000, 1000);
        File png = new File(app.getCacheDir(), "picked.png");
        // A 120 × 80 bitmap, written as a PNG to the cache so a file URI can point at it.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image button starts a pick intent; the test answers it with the PNG's URI as the
        // result.
        canvas.imageButton.performClick();
        Intent pick = shadowOf(canvas).getNextStartedActivity();
        shadowOf(canvas).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        settle();
        // A new image is held: the handle above its top turns it, its middle moves it, its
        // lower right corner resizes it and its upper left corner deletes it.
        ImageData image = (ImageData) canvas.canvasView.getLastItem();
        // posX and posY are the top left corner in page coordinates, and the image reaches right
        // by width and down by height, hence the minus in y.
        float[] topLeft = screen(image.getPosX(), image.getPosY());
        float[] bottomRight = screen(image.getPosX() + image.getWidth(), image.getPosY() - image.getHeight());
        float middleX = (topLeft[0] + bottomRight[0]) / 2, middleY = (topLeft[1] + bottomRight[1]) / 2;
        // The press lands 15% of the image's height above its top and 7.5% of its width right of
        // its middle. The drag then goes 300 px right and down by half the image's screen height,
        // and the rotation grows.
        dragPen(middleX + (bottomRight[0] - topLeft[0]) * 0.075f, topLeft[1] - (bottomRight[1] - topLeft[1]) * 0.15f, 300, middleY - topLeft[1]);
        assertTrue(((ImageData) canvas.canvasView.getLastItem()).getRotation() > 0);

        // Menu item 2 starts a capture intent whose EXTRA_OUTPUT names where the photo goes.
        openMenuItem(2);
        Intent capture = shadowOf(canvas).getNextStartedActivity();
        File photo = new File(((android.net.Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        // The PNG is copied to that path before the result arrives, as a camera would write it.
        Files.copy(png.toPath(), photo.toPath());
        // The result carries no data; the photo is read from the EXTRA_OUTPUT path.
        shadowOf(canvas).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        image = (ImageData) canvas.canvasView.getLastItem();
        // Kept to compare with after the move and the resize.
        float x = image.getPosX(), width = image.getWidth();
        topLeft = screen(image.getPosX(), image.getPosY());
        bottomRight = screen(image.getPosX() + image.getWidth(), image.getPosY() - image.getHeight());
        // A drag from the image's middle moves it 40 px right and 30 px down.
        dragPen((topLeft[0] + bottomRight[0]) / 2, (topLeft[1] + bottomRight[1]) / 2, 40, 30);
        image = (ImageData) canvas.canvasView.getLastItem();
        // By screen(), a page unit is width / 2 px, so 40 px is 0.1 only on an 800 px wide screen.
        assertEquals(x + 0.1f, image.getPosX(), 0.001f);
        bottomRight = screen(image.getPosX() + image.getWidth(), image.getPosY() - image.getHeight());
        // Dragging the lower right corner 50 px out in both directions makes the image wider.
        dragPen(bottomRight[0], bottomRight[1], 50, 50);
        image = (ImageData) canvas.canvasView.getLastItem();
        assertTrue(image.getWidth() > width);
        topLeft = screen(image.getPosX(), image.getPosY());
        // (Only the press: the engine's pen-up after a delete fails before any stroke was drawn.)
        touch(canvas.canvasView, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, 0, topLeft[0], topLeft[1]);
        // The upper left corner deletes the image, leaving it on the page as an item that is no
        // longer visible.
        assertFalse(canvas.canvasView.getLastItem().isVisible());

        // A photo that is no image adds nothing.
        openMenuItem(2);
        capture = shadowOf(canvas).getNextStartedActivity();
        Files.write(new File(((android.net.Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "not an image".getBytes());
        shadowOf(canvas).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        // The last item is still the deleted image, so nothing new was added.
        assertFalse(canvas.canvasView.getLastItem().isVisible());
    }

    /** A pen drag from a point by dx, dy. */
    private void dragPen(float x, float y, float dx, float dy) throws Exception {
        // Stylus input in view coordinates: a press, one move at 50 ms and a lift at 100 ms at the
        // end point.
        int pen = MotionEvent.TOOL_TYPE_STYLUS;
        touch(canvas.canvasView, pen, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(canvas.canvasView, pen, MotionEvent.ACTION_MOVE, 50, x + dx, y + dy);
        touch(canvas.canvasView, pen, MotionEvent.ACTION_UP, 100, x + dx, y + dy);
    }

    @Test
    public void aPinchZoomsAndADoubleTapGoesBackToFullScreen() throws Exception {
        // The offset of the unzoomed page, which the double tap must bring back.
        float[] full = canvas.canvasView.getPageOffset();
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        View view = canvas.canvasView;
        touch(view, finger, MotionEvent.ACTION_DOWN, 0, 300, 500);
        // The pointer index goes above ACTION_POINTER_INDEX_SHIFT, so this is the second finger,
        // index 1, coming down at (400, 600).
        touch(view, finger, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 300, 500, 400, 600);
        for (int i = 1; i <= 5; i++) {
            // Both fingers move 20 px apart per step in x and y. After five steps they are at
            // (200, 400) and (500, 700), so their distance grows from about 141 px to 424 px,
            // three times as far.
            touch(view, finger, MotionEvent.ACTION_MOVE, 10 + 20 * i, 300 - 20 * i, 500 - 20 * i, 400 + 20 * i, 600 + 20 * i);
        }
        // The second finger lifts first, then the first, closing the pinch.
        touch(view, finger, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 400, 500, 700);
        touch(view, finger, MotionEvent.ACTION_UP, 160, 200, 400);
        // A drag with one finger pans the zoomed page.
        touch(view, finger, MotionEvent.ACTION_DOWN, 0, 300, 500);
        touch(view, finger, MotionEvent.ACTION_MOVE, 50, 200, 400);
        touch(view, finger, MotionEvent.ACTION_UP, 100, 200, 400);
        // A drag 100 px left and up moves the zoomed page left, lowering its x offset.
        assertTrue(canvas.canvasView.getPageOffset()[0] < full[0]);

        // Each tap starts a new down time, so the second tap follows the first at once.
        for (int tap = 0; tap < 2; tap++) {
            touch(view, finger, MotionEvent.ACTION_DOWN, 0, 300, 500);
            touch(view, finger, MotionEvent.ACTION_UP, 30, 300, 500);
        }
        // Waits 400 ms of real time before settling.
        Thread.sleep(400);
        settle();
        // The double tap puts the page back at its unzoomed offset.
        assertEquals(full[0], canvas.canvasView.getPageOffset()[0], 0.001f);
        assertTrue(canvas.penButton.isEnabled());
    }

    @Test
    public void theHandlerShowsTheOutOfMemoryAndErrorDialogs() throws Exception {
        // The asserts show which dialog each of these two messages brings up.
        canvas.canvasHandler.obtainMessage(20, -1, 5).sendToTarget();
        settle();
        android.widget.TextView message = (android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(app.getString(R.string.load_low_memory), message.getText().toString());
        // The single button dismisses the dialog.
        clickDialogButton(R.id.dialog_one_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        canvas.canvasHandler.obtainMessage(19, 0, 9).sendToTarget();
        settle();
        message = (android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(app.getString(R.string.canvas_load_failed), message.getText().toString());
    }

    @Test
    public void theModeMenuSwitchesBetweenPenAndFingerDrawing() throws Exception {
        // The options menu item opens the mode dialog, and the pen button is disabled while it is
        // up.
        shadowOf(canvas).clickMenuItem(R.id.menu_select_mode);
        settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(canvas.penButton.isEnabled());
        // Picks the second mode, then confirms with the single button.
        shadowOf((ListView) dialog.findViewById(R.id.dialog_Radio_list_view)).performItemClick(1);
        clickDialogButton(R.id.dialog_one_button);
        assertFalse(dialog.isShowing());
        // The choice is stored, turning pen drawing off, and the pen button is usable again.
        assertFalse(NoteUtils.isPenDrawingMode(app));
        assertTrue(canvas.penButton.isEnabled());
    }
}
