package net.torlelix.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torlelix.fxpen.BookController;
import com.torlelix.fxpen.FxUtils;

import gpu.GLSurfaceDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the canvas tests share: the app's set-up for the canvas, a new note, its intent, and waiting for the engine. */
final class CanvasTests {

    /** What NoteApplication.onCreate does for the canvas, and the fonts the engine loads by name. */
    static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FxUtils.measureSurface(app, (int) app.getResources().getDimension(R.dimen.canvas_width),
                (int) app.getResources().getDimension(R.dimen.canvas_height));
        // A host without them gets a copy of a font it has.
        for (String font : new String[] { "Roboto-Regular.ttf", "DroidSans.ttf" }) {
            File target = new File("/system/fonts", font);
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return app;
    }

    /** A note as the note list's "new note" task makes it. */
    static String createNote() {
        Application app = RuntimeEnvironment.getApplication();
        return BookController.createNote(180, 240, app.getResources().getIntArray(R.array.canvas_color),
                NoteUtils.cycleCoverColor(app), NoteUtils.getPensoulDir(app), NoteUtils.getPenfileDir(app));
    }

    /** The intent the note list opens a note with (OpenNoteAnimationListener). */
    static Intent intent(String note) {
        return new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class).putExtra("extra_note_type", 2)
                .putExtra("book", note).putExtra("page", 0);
    }

    static void settle() throws Exception {
        settle(() -> true);
    }

    /** Runs the main looper and the GL threads until done holds and the engine's workers are idle. */
    static void settle(BooleanSupplier done) throws Exception {
        for (int i = 0, quiet = 0; i < 2000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GLSurfaceDriver.idle();
            boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().isAlive()
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.torlelix.fxpen.")));
            quiet = busy || !done.getAsBoolean() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }
}
