/*
 * Robolectric tests of the FileDialog activity, opened on a temporary folder with a csv filter.
 * open builds the activity in a given selection mode, and rows reads back the key of each list
 * row. The tests check the listing order and filter, how the New and Save buttons behave in each
 * mode, the path returned in RESULT_PATH, and the scroll position restored when returning to a
 * parent folder.
 */
package work.recon.datalogger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With mode 1, New and Save are hidden and a clicked file is returned. Mode 0 offers New,
     * which reveals a name field and a Save button.
     */
    private Activity open(int mode) {
        Intent intent = new Intent()
                .putExtra("START_PATH", folder.getRoot().getPath())
                .putExtra("FORMAT_FILTER", new String[]{"csv"})
                .putExtra("SELECTION_MODE", mode);
        return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
    }

    private static List<Object> rows(Activity dialog) {
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"));
        return rows;
    }

    @Test
    public void listsFoldersFirstThenCsvFilesWithRootAndParentRows() throws Exception {
        folder.newFile("b.csv");
        folder.newFile("notes.txt");
        folder.newFile("A.CSV");
        folder.newFolder("zeta");
        folder.newFolder("alpha");
        Activity dialog = open(1);
        // The root and parent rows come first, then folders alphabetically, then files whose
        // extension matches csv in any case. notes.txt is left out.
        assertEquals(Arrays.asList("/", "../", "alpha", "zeta", "A.CSV", "b.csv"), rows(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.fdButtonNew).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.fdButtonSave).getVisibility());

        // Row 5 is b.csv, and clicking a file finishes the dialog with its full path.
        shadowOf((ListView) dialog.findViewById(android.R.id.list)).performItemClick(5);
        assertTrue(dialog.isFinishing());
        assertEquals(new File(folder.getRoot(), "b.csv").getPath(),
                shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void newAndSaveReturnTheTypedPath() {
        Activity dialog = open(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.fdButtonSave).getVisibility());
        dialog.findViewById(R.id.fdButtonNew).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fdEditTextFile).getVisibility());
        dialog.findViewById(R.id.fdButtonSave).performClick();
        // Saving with an empty name leaves the dialog open.
        assertTrue("no name, no save", !dialog.isFinishing());
        ((EditText) dialog.findViewById(R.id.fdEditTextFile)).setText("log");
        dialog.findViewById(R.id.fdButtonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The typed name is appended to the current folder as given, with no extension added.
        assertEquals(folder.getRoot().getPath() + "/log", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void goingBackUpRestoresThePosition() throws Exception {
        // Forty folders, d00 to d39, make the list long enough to scroll, and d20 gets one
        // subfolder.
        for (int i = 0; i < 40; i++) folder.newFolder(String.format("d%02d", i)).mkdir();
        new File(folder.getRoot(), "d20/inner").mkdir();
        Activity dialog = open(1);
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // Row 22 is d20, because the two header rows come before its index of 20. Opening it lists
        // only the header rows and inner.
        shadowOf(list).performItemClick(22);
        assertEquals(Arrays.asList("/", "../", "inner"), rows(dialog));
        // Row 1 is ../, so this goes back up. After the looper runs, the listing is restored and
        // the first visible row is 22 again, the one that was clicked.
        shadowOf(list).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("d00", rows(dialog).get(2));
        assertEquals(22, list.getFirstVisiblePosition());
    }
}
