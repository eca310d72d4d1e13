/*
 * Robolectric tests of CSV export and import through the activity's menu. Setup points public
 * storage at a temporary folder, fills a trip 1 table with 600 rows in the settings database that
 * the app also reads, and picks a drawer entry. fileDialog answers the FileDialog activity the app
 * launches and feeds its result back. awaitWorker waits for the background export or import to
 * dismiss its progress dialog. The tests check the written file, the imported copy, surviving the
 * session's closing mid-export, and the error reports.
 */
package work.recon.datalogger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private static final String[] COLUMNS = {"time", "temp", "level"};
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Session session;
    private DatabaseHelper db;
    private File downloads;

    @Before
    public void start() throws Exception {
        // Public directories now resolve under the temporary folder, storage reports mounted and
        // the write permission is granted, so an export can reach the file-writing step.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "settings");
        db.createTable("[trip 1]", COLUMNS, new String[]{"INTEGER", "REAL", "REAL"});
        Object[][] rows = new Object[600][];
        // Row i holds time 1000·i, temp i/4 − 20 and level i mod 9. For example, row 599 gives
        // 599000, 129.75 and 5, which is the last line checked after the export.
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{1000L * i, i / 4f - 20, (float) (i % 9)};
        db.insertRecords("[trip 1]", COLUMNS, rows);
        session = new Session();
        session.activity.onNavigationItemSelected(drawer().getItem(3));
        Session.idle(100);
    }

    @After
    public void end() {
        if (session != null) session.close();
        db.close();
    }

    private Menu drawer() {
        return ((NavigationView) session.activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Runs the file dialog that the app started and hands its result back, as Android does. */
    private void fileDialog(boolean save, String name) {
        // Takes the intent the app started for a result; its extras configure the FileDialog built
        // from it.
        ShadowActivity.IntentForResult started = shadowOf(session.activity).getNextStartedActivityForResult();
        Activity dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
        // A null name cancels. Save mode opens the name field and saves the typed name, and open
        // mode clicks the row whose key equals the name.
        if (name == null) {
            dialog.findViewById(R.id.fdButtonCancel).performClick();
        } else if (save) {
            dialog.findViewById(R.id.fdButtonNew).performClick();
            ((EditText) dialog.findViewById(R.id.fdEditTextFile)).setText(name);
            dialog.findViewById(R.id.fdButtonSave).performClick();
        } else {
            ListView list = (ListView) dialog.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++)
                if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"))) shadowOf(list).performItemClick(i);
        }
        // Every branch must leave the dialog finishing before its result code and intent are
        // handed back to the session's activity.
        assertTrue(dialog.isFinishing());
        shadowOf(session.activity).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Lets the worker thread finish while the main looper runs. */
    private static void awaitWorker(Dialog progress) throws InterruptedException {
        // Runs up to 1000 rounds of a 10 ms sleep plus 10 ms of looper time, about 10 s in all,
        // and stops once the progress dialog is no longer showing.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            Session.idle(10);
        }
        // The worker may still post its error dialog after the dismissal.
        Thread.sleep(100);
        Session.idle(100);
    }

    @Test
    public void exportThenImportGivesTheSameRows() throws Exception {
        shadowOf(session.activity).clickMenuItem(R.id.action_export);
        fileDialog(true, "trip-2");
        awaitWorker(ShadowDialog.getLatestDialog());
        List<String> lines = Files.readAllLines(new File(downloads, "trip-2.csv").toPath(), StandardCharsets.UTF_8);
        // One header line plus 600 rows gives 601 lines.
        assertEquals(601, lines.size());
        assertEquals("time,temp,level", lines.get(0));
        assertEquals("0,-20.0,0.0", lines.get(1));
        assertEquals("599000,129.75,5.0", lines.get(600));

        shadowOf(session.activity).clickMenuItem(R.id.action_import);
        // Importing trip-2.csv names the new table after the file without its extension.
        fileDialog(false, "trip-2.csv");
        awaitWorker(ShadowDialog.getLatestDialog());
        assertTrue(session.activity.tableExists("trip-2"));
        assertEquals(600, db.getRecordCount("[trip-2]"));
        Cursor copy = db.queryRecords("[trip-2]", null, null, null, null, "time ASC", null);
        Cursor original = db.queryRecords("[trip 1]", null, null, null, null, "time ASC", null);
        while (original.moveToNext()) {
            assertTrue(copy.moveToNext());
            // Values compare with a delta of 0, since quarter steps and whole numbers survive the
            // round trip through text exactly.
            for (int c = 0; c < 3; c++) assertEquals(original.getDouble(c), copy.getDouble(c), 0);
        }
        copy.close();
        original.close();
        // The imported table appears as the drawer's last entry.
        assertEquals("trip-2", drawer().getItem(drawer().size() - 1).getTitle().toString());

        // A last line without a newline is a row too.
        Files.write(new File(downloads, "short.csv").toPath(), "time,temp,level\n1,2,3\n4,5,6".getBytes(StandardCharsets.UTF_8));
        shadowOf(session.activity).clickMenuItem(R.id.action_import);
        fileDialog(false, "short.csv");
        awaitWorker(ShadowDialog.getLatestDialog());
        assertEquals(2, db.getRecordCount("[short]"));
    }

    @Test
    public void leavingDuringAnExportCrashesNothing() throws Exception {
        // 49000 more rows, with times from 600000 on, follow the existing times and make the
        // export long enough to still be running when the session closes.
        Object[][] rows = new Object[49000][];
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{600000L + i, 1f, 2f};
        db.insertRecords("[trip 1]", COLUMNS, rows);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, the export worker included, are collected instead
        // of ending the run. The earlier handler is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        shadowOf(session.activity).clickMenuItem(R.id.action_export);
        fileDialog(true, "big");
        Dialog progress = ShadowDialog.getLatestDialog();
        File big = new File(downloads, "big.csv");
        // Waits up to about 5 s for the file to reach 100 bytes, so the export is under way when
        // the session closes.
        for (int i = 0; i < 5000 && big.length() < 100; i++) Thread.sleep(1);
        session.close();
        // Clearing session keeps end from closing it a second time.
        session = null;
        // Waits on the dialog captured earlier, because the worker can still be running after the
        // activity is gone.
        awaitWorker(progress);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(Collections.emptyList(), crashes);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void aTakenNameCancelAndUnmountedStorageAreReported() throws Exception {
        // trip 1.csv imports under the name trip 1, a table that already exists, so the import
        // must end in an error dialog.
        Files.write(new File(downloads, "trip 1.csv").toPath(), "time,temp,level\n1,2,3\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(session.activity).clickMenuItem(R.id.action_import);
        fileDialog(false, "trip 1.csv");
        awaitWorker(ShadowDialog.getLatestDialog());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof MessageDialog);
        assertEquals("A recording with this name already exists", message(error));
        // The title is looked up in the window's decor view, and it must be visible and read
        // Error.
        TextView title = (TextView) error.getWindow().getDecorView().findViewById(android.R.id.title);
        assertTrue("a title", title != null && title.isShown());
        assertEquals("Error", title.getText().toString());
        TextView text = (TextView) error.findViewById(R.id.message_text);
        // The message's laid-out height must fit inside the text view's content area, so no line
        // is cut off.
        assertTrue("the whole message", text.getLayout().getHeight()
                <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
        ((Button) error.findViewById(R.id.message_button)).performClick();
        assertTrue(!error.isShowing());

        shadowOf(session.activity).clickMenuItem(R.id.action_import);
        // Cancelling the file dialog gives a toast rather than a dialog.
        fileDialog(false, null);
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, export reports the error at once, before any file dialog is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(session.activity).clickMenuItem(R.id.action_export);
        assertEquals("External storage is not available", message(ShadowDialog.getLatestDialog()));
    }
}
