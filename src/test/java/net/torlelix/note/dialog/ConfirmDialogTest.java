package net.torlelix.note.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.torlelix.fxpen.StringIds;

import net.torlelix.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmDialogTest {

    @Test
    public void twoButtonDialogShowsItsTextsAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder clicks = new StringBuilder();
        ConfirmDialog dialog = new ConfirmDialog(activity, 2);
        dialog.setDialogTitle(activity.getString(R.string.note_delete));
        dialog.setMessage(activity.getString(StringIds.app_name));
        dialog.setButtonListener(new ConfirmClickListener() {
            public void onPositive() { clicks.append('+'); }
            public void onNegative() { clicks.append('-'); }
        });
        dialog.show();

        assertEquals(activity.getString(R.string.note_delete),
                ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().length() > 0);
        ((Button) dialog.findViewById(R.id.dialog_negative)).performClick();
        ((Button) dialog.findViewById(R.id.dialog_positive)).performClick();
        assertEquals("-+", clicks.toString());
    }
}
