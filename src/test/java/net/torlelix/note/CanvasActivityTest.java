/*
 * Robolectric tests that drive CanvasActivity through its entry points. Each test builds the
 * activity from an intent, feeds it touch events through dispatchTouchEvent, and clicks its
 * buttons, menu items and dialog buttons. It then checks views, toasts, preferences and files,
 * calling settle after every step. CanvasTests supplies the shared setup, the note creation and
 * the intent. The stroke and drag helpers build their events by hand, so the activity receives
 * them as window input.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlelix.fxpen.LogFlags;
import com.torlelix.fxpen.PenStyle;
import com.torlelix.fxpen.StorageManager;
import com.torlelix.fxpen.Stroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The application from CanvasTests.setUp is kept for preference access and for string
        // lookups in the assertions.
        app = CanvasTests.setUp();
    }

    /** Opens the note the way the note list does (OpenNoteAnimationListener). */
    private CanvasActivity open(String noteName) throws Exception {
        return start(intent(noteName)).get();
    }

    private ActivityController<CanvasActivity> start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before settle runs; the
        // controller is returned so a test can pause it later.
        ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
        settle();
        return controller;
    }

    private static Stroke stroke(CanvasActivity canvas, float y) throws Exception {
        return stroke(canvas, y, MotionEvent.TOOL_TYPE_STYLUS);
    }

    /** A stroke across the page through the window, as a stylus or a finger sends it. */
    private static Stroke stroke(CanvasActivity canvas, float y, int toolType) throws Exception {
        // Eleven events share this down time: DOWN at i 0, UP at i 10 and MOVE between, 20 ms
        // apart. They run from (100, y) to (600, y + 100) in steps of 50 right and 10 down.
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
            pointer.toolType = toolType;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = 100 + 50 * i;
            coords.y = y + 10 * i;
            coords.pressure = 1f;
            // The source is stylus or touchscreen to match the tool type, so the event carries one
            // consistent kind of input.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, 1,
                    new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords },
                    0, 0, 1f, 1f, 0, 0, toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS
                    : InputDevice.SOURCE_TOUCHSCREEN, 0);
            // The added sample lies halfway to the next point, 10 ms later. For i 1 the move holds
            // (150, y + 10) in its history and (175, y + 15) as its current point, before the next
            // event at (200, y + 20).
            if (action == MotionEvent.ACTION_MOVE) {
                // A move carries its samples in the history, as the input system batches them.
                event.addBatch(down + 20 * i + 10, coords.x + 25, coords.y + 5, 1f, 1f, 0);
            }
            canvas.dispatchTouchEvent(event);
            settle();
        }
        // The stroke just drawn is read back as the canvas view's last item.
        return (Stroke) canvas.canvasView.getLastItem();
    }

    /** A finger dragged along a seek bar through the window, from its left end to x. */
    private static void drag(CanvasActivity canvas, SeekBar bar, float x) throws Exception {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        // The touches run along the bar's vertical centre. The x steps are x times min(i, 4) / 4,
        // so for x 200 they are 0, 50, 100, 150 and 200, and the UP repeats 200.
        float y = at[1] + bar.getHeight() / 2f;
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, at[0] + x * Math.min(i, 4) / 4, y, 0));
            settle();
        }
    }

    /** Back, then the exit dialog's save. */
    private static void saveOnBack(CanvasActivity canvas) throws Exception {
        canvas.onBackPressed();
        settle();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive)).performClick();
        settle();
    }

    @Test
    public void opensTheNoteAndShowsItsPage() throws Exception {
        CanvasActivity canvas = open(createNote());

        assertEquals(1, canvas.canvasView.getPageCount());
        assertEquals("1 / 1", canvas.pageNumberText.getText().toString());
        assertTrue(canvas.canvasView.isTouchEnabled());
        assertTrue(canvas.penButton.isEnabled());
    }

    @Test
    public void aNoteWithoutPagesClosesWithTheBrokenFileToast() throws Exception {
        CanvasActivity canvas = open("No such note");

        assertTrue(canvas.isFinishing());
        // A missing note has already ended the activity by the time open returns, with the
        // broken-file toast as the latest.
        assertEquals(app.getString(R.string.load_broken_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theKeptColourAndTheFingerChoiceApplyAtStart() throws Exception {
        // Both preferences are written before the activity starts, so only its start-up reading
        // can bring them in.
        app.getSharedPreferences("color_history", 0).edit().putInt("last_color", 0xff2080c0).commit();
        app.getSharedPreferences("etc_setting_preference", 0).edit().putBoolean("selected_drawing_mode", false).commit();
        // A new process: pen drawing until the canvas applies the choice.
        LogFlags.setPenDrawingMode(true);
        CanvasActivity canvas = open(createNote());

        float[] rgba = stroke(canvas, 200, MotionEvent.TOOL_TYPE_FINGER).getColor();
        // getLayerCount() + 1 is set against the number of strokes drawn in these tests, so one
        // stroke must leave a count of 0.
        assertEquals(1, canvas.canvasView.getLayerCount() + 1);
        // The finger stroke takes the kept colour: red 0x20 / 255 is about 0.125 and blue 0xc0 /
        // 255 about 0.753, within 0.001.
        assertEquals(0x20 / 255f, rgba[0], 0.001f);
        assertEquals(0xc0 / 255f, rgba[2], 0.001f);
    }

    @Test
    public void theUploadAsksToSaveUnsavedPagesFirst() throws Exception {
        CanvasActivity canvas = open(createNote());
        stroke(canvas, 300);

        // The stroke leaves an unsaved page, so the upload menu item first asks to save instead of
        // uploading.
        shadowOf(canvas).clickMenuItem(R.id.menu_upload);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.canvas_save_before_action),
                ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        // While the question is shown, the pen button is disabled.
        assertFalse(canvas.penButton.isEnabled());
        ask.findViewById(R.id.dialog_positive).performClick();
        settle();
        assertFalse(canvas.canvasView.hasUnsavedPages());
        // Saved, the upload goes on: a logged-out user is asked to log in.
        assertEquals(app.getString(R.string.upload_login_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void theEraserDrawsAnEraserStroke() throws Exception {
        CanvasActivity canvas = open(createNote());
        stroke(canvas, 200);
        canvas.eraserButton.performClick();
        // The second stroke follows the first, now drawn with the eraser.
        stroke(canvas, 200);

        assertEquals(2, canvas.canvasView.getLayerCount() + 1);
        // The eraser stroke carries layer 4, the same value checked again after the brush menu
        // closes.
        assertEquals(4, ((Stroke) canvas.canvasView.getLastItem()).getLayer());

        // The eraser picked in the brush menu stays when the menu closes.
        canvas.penButton.performClick();
        canvas.penButton.performClick();
        canvas.brushPanel.findViewById(R.id.radio_eraser).performClick();
        settle();
        SeekBar thickness = (SeekBar) canvas.brushPanel.findViewById(R.id.seekbar_thickness);
        // Half the bar's width sets a mid-range thickness; picked is the progress plus one.
        drag(canvas, thickness, thickness.getWidth() / 2);
        int picked = thickness.getProgress() + 1;
        // Tapping the panel's empty area closes the brush menu.
        canvas.brushPanel.findViewById(R.id.view_brush_menu_empty).performClick();
        settle();
        assertEquals(4, stroke(canvas, 400).getLayer());
        // The bar's thickness, not the pen's, is the eraser's width in the engine.
        PenStyle eraser = ReflectionHelpers.getField(ReflectionHelpers.getField(canvas.canvasView, "renderer"), "currentBrush");
        // renderer and currentBrush are read through ReflectionHelpers to get the width the engine
        // draws with.
        assertEquals(picked, eraser.getWidth(), 0);
        // The pen's own thickness must differ from picked, or the width check above could pass by
        // coincidence.
        assertTrue(canvas.currentBrush.thickness != picked);
    }

    @Test
    public void undoAndRedoStepThroughTheStrokes() throws Exception {
        CanvasActivity canvas = open(createNote());
        stroke(canvas, 200);
        stroke(canvas, 350);

        canvas.undoButton.performClick();
        // Undo removes the later stroke and makes redo available.
        settle();
        assertEquals(1, canvas.canvasView.getLayerCount() + 1);
        assertTrue(canvas.redoButton.isEnabled());
        canvas.redoButton.performClick();
        settle();
        assertEquals(2, canvas.canvasView.getLayerCount() + 1);
        // After redo nothing is left to redo, so the button is disabled again.
        assertFalse(canvas.redoButton.isEnabled());
    }

    @Test
    public void backSavesTheNoteAndItReopensTheSame() throws Exception {
        String note = createNote();
        CanvasActivity canvas = open(note);
        stroke(canvas, 300);
        // The point count is kept to check that saving keeps every point of the stroke.
        int points = ((Stroke) canvas.canvasView.getLastItem()).getPoints().size();

        saveOnBack(canvas);
        assertTrue(canvas.isFinishing());
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // Reopening the note from storage must show the same single stroke with the same number of
        // points.
        CanvasActivity reopened = open(note);
        assertEquals(1, reopened.canvasView.getLayerCount() + 1);
        assertEquals(points, ((Stroke) reopened.canvasView.getLastItem()).getPoints().size());
    }

    @Test
    public void aNoteLeftOpenIsOfferedAgainThroughTheTempPreferences() throws Exception {
        String note = createNote();
        ActivityController<CanvasActivity> controller = start(intent(note));
        stroke(controller.get(), 300);
        // The app goes to the background and is killed there.
        controller.pause();
        settle();

        // What MainActivity reads and checks at its next start.
        SharedPreferences prefs = app.getSharedPreferences("temp_file", 0);
        String name = prefs.getString("temp_file_book_name", null);
        // Both reads fall back to null or -1, so a missing key fails the checks that follow.
        int page = prefs.getInt("temp_file_page", -1);
        assertEquals(note, name);
        assertTrue(StorageManager.fileExists(NoteUtils.getBookDataFile(app, name)));
        assertTrue(StorageManager.fileExists(NoteUtils.getPageDataFile(app, name, page)));
        // The extras carry the stored name, page and note type.
        Intent intent = new Intent(app, CanvasActivity.class);
        intent.putExtra("temp_exist", true);
        intent.putExtra("temp_note_name", name);
        intent.putExtra("temp_page_index", page);
        intent.putExtra("temp_note_type", prefs.getInt("temp_file_note_type", -1));

        CanvasActivity restored = start(intent).get();
        // The restored activity shows the one stroke drawn before the pause.
        assertEquals(1, restored.canvasView.getLayerCount() + 1);
    }
}
