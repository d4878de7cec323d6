/*
 * Tests FileListDialog on a small tree under the files dir. The tree holds a folder sub, a hidden
 * folder, files in both letter cases and one .txt file. Labels are read straight from the
 * adapter's items, and clicks go through performItemClick with a real row view. The expected lists
 * show the dialog's listing rules. A Parent folder row comes first, then folders with a leading
 * slash, then matching files. Hidden folders and other extensions are left out, and the extension
 * matches in either case.
 */
package net.torlelix.note.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torlelix.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileListDialogTest {

    @Test
    public void foldersNavigateAndOnlyTheAskedExtensionIsListed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(activity.getFilesDir(), "notes");
        new File(root, "sub").mkdirs();
        new File(root, ".hidden").mkdirs();
        // c.txt and .hidden are the entries that must not appear; b.SPD tests an extension in
        // upper case.
        for (String name : new String[] { "b.SPD", "c.txt", "A.spd", "sub/d.spd" }) {
            new FileOutputStream(new File(root, name)).close();
        }
        final List<Object> events = new ArrayList<Object>();
        FileListDialog dialog = new FileListDialog(activity, ".spd");
        dialog.setListener(new FileSelectListener() {
            public void onFileSelected(File file) { events.add(file); }
            public void onConfirm() { events.add("confirm"); }
        });
        // The start folder is set before show, so the first listing is of root.
        dialog.setDirectoryPath(root.getPath());
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_view);

        assertEquals(Arrays.asList("<Parent folder>", "/sub", "A.spd", "b.SPD"), labels(list));
        // Row 1 is /sub, and clicking it moves the listing into that folder.
        click(list, 1);
        assertEquals(Arrays.asList("<Parent folder>", "d.spd"), labels(list));
        // Row 1 inside sub is d.spd. Row 0 then goes back up to root, with its four rows.
        click(list, 1);
        click(list, 0);
        assertEquals(4, labels(list).size());
        dialog.findViewById(R.id.dialog_one_button).performClick();
        // The file chosen inside sub is the one reported, even after going back to root, and
        // confirm follows it.
        assertEquals(Arrays.asList(new File(root, "sub/d.spd"), "confirm"), events);
    }

    private static List<Object> labels(ListView list) {
        // Collects adapter items, not row texts, so each label is whatever getItem returns.
        List<Object> labels = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i));
        }
        return labels;
    }

    private static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A fresh row view from the adapter is passed so the list's item click listener sees a
        // click like a tap.
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }
}
