/*
 * Drives recordings through a Session: logging from the connected device into a new table, showing
 * a stored table in the records chart and deleting it, drawing an empty and a constant table and
 * panning, and the back button's path between screens. Three tables are written before each
 * session starts. Main-looper time moves only through Session.idle, so every wait for records,
 * fragment changes or drawer motion is an explicit idle.
 */
package work.recon.datalogger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Session session;

    @Before
    public void start() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "settings");
        db.createTable("[trip-1]", new String[]{"time", "temp", "level"}, new String[]{"INTEGER", "REAL", "REAL"});
        Object[][] rows = new Object[300][];
        // Row i holds time 1000·i ms, temp i/10 − 5 and level i mod 7, so row 0 is (0, −5, 0) and
        // row 299 is (299000, 24.9, 5), the values the chart test checks.
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{1000L * i, i / 10f - 5, (float) (i % 7)};
        db.insertRecords("[trip-1]", new String[]{"time", "temp", "level"}, rows);
        db.createTable("[flat]", new String[]{"time", "temp", "level"}, new String[]{"INTEGER", "REAL", "REAL"});
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{1000L * i, 4f, 4f};
        db.insertRecords("[flat]", new String[]{"time", "temp", "level"}, rows);
        db.createTable("[empty]", new String[]{"time", "temp"}, new String[]{"INTEGER", "REAL"});
        db.close();
        session = new Session();
    }

    @After
    public void end() {
        session.close();
    }

    private Menu drawer() {
        return ((NavigationView) session.activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Gives the first item whose title matches exactly, or null when none does, which the deletion
     * check relies on.
     */
    private MenuItem drawerItem(String title) {
        for (int i = 0; i < drawer().size(); i++)
            if (drawer().getItem(i).getTitle().toString().equals(title)) return drawer().getItem(i);
        return null;
    }

    /**
     * Opens the settings database file read-only and returns the rows sorted by time; callers pass
     * the name bare and it is bracketed here.
     */
    private static Cursor rows(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("settings").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        return db.rawQuery("SELECT * FROM [" + table + "] ORDER BY time", null);
    }

    @Test
    public void recordingWritesOneRowPerRecordUntilStopped() {
        session.connect();
        shadowOf(session.activity).clickMenuItem(R.id.action_record);
        LiveFragment live = (LiveFragment) session.activity.getFragmentManager().findFragmentByTag("Live");
        // The live fragment names the table when recording starts, and the drawer must already
        // list it.
        String table = live.getTableName();
        assertTrue(live.shouldLog());
        assertTrue(drawerItem(table) != null);
        // Counting starts here, so records sent before logging began are not expected in the
        // table.
        int sentBefore = session.device.recordsSent;

        // Waits ten of the device's current intervals; at its starting 500 ms that is 5 s.
        Session.idle(10L * session.device.interval());
        float[] last = session.device.lastRecord();
        int sent = session.device.recordsSent - sentBefore;
        shadowOf(session.activity).clickMenuItem(R.id.action_record);
        assertFalse(live.shouldLog());
        // Idling after the stop lets pending writes land, while the row count must still equal the
        // records sent during logging.
        Session.idle(5L * session.device.interval());

        Cursor rows = rows(table);
        assertTrue(sent >= 10);
        assertEquals(sent, rows.getCount());
        rows.moveToLast();
        assertEquals(4, rows.getColumnCount());
        // Column 0 is time, so field i sits in column i + 1, and the newest row must match the
        // device's last record exactly.
        for (int i = 0; i < last.length; i++) assertEquals(last[i], rows.getFloat(i + 1), 0f);
        rows.close();
    }

    @Test
    public void choosingARecordingShowsItsSeriesAndDeleteRemovesIt() {
        session.activity.onNavigationItemSelected(drawerItem("trip-1"));
        Session.idle(100);
        assertEquals("trip-1", session.activity.getSupportActionBar().getTitle().toString());
        assertTrue(session.activity.getFragmentManager().findFragmentByTag("Records").isVisible());
        HistoricLineGraph chart = (HistoricLineGraph) session.activity.findViewById(R.id.rec_chart);
        // seriesValues is private and read by reflection; it holds one array per value column,
        // temp then level.
        float[][] series = ReflectionHelpers.getField(chart, "seriesValues");
        assertEquals(2, series.length);
        assertEquals(300, series[0].length);
        assertEquals(-5f, series[0][0], 1e-5f);
        assertEquals(24.9f, series[0][299], 1e-5f);
        assertEquals(5f, series[1][299], 0f);
        // Rows are 1000 ms apart, and the chart is expected to take that spacing as its
        // refreshRate.
        assertEquals(1000, (int) ReflectionHelpers.getField(chart, "refreshRate"));
        assertDrawnInView(chart);

        // Delete acts on the recording shown: its table and drawer entry go and a toast names it.
        shadowOf(session.activity).clickMenuItem(R.id.action_delete);
        assertFalse(session.activity.tableExists("trip-1"));
        assertNull(drawerItem("trip-1"));
        assertEquals("Recording removed: trip-1", ShadowToast.getTextOfLatestToast());
        Session.idle(100);
        assertTrue(session.activity.getFragmentManager().findFragmentByTag("Devices").isVisible());
    }

    /**
     * graphLines holds x, y pairs, so odd indices are y values, and each must lie between 0 and
     * the view height.
     */
    private static void assertDrawnInView(HistoricLineGraph chart) {
        for (float[] line : (float[][]) ReflectionHelpers.getField(chart, "graphLines"))
            for (int y = 1; y < line.length; y += 2) assertTrue("a point in view", line[y] >= 0 && line[y] <= chart.getHeight());
    }

    /**
     * Builds one single-pointer event at the view's vertical middle and sends it through
     * dispatchTouchEvent, so the view's own touch handling runs.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void emptyAndFlatRecordingsAreDrawnAndATapKeepsThePan() {
        HistoricLineGraph chart = (HistoricLineGraph) session.activity.findViewById(R.id.rec_chart);
        session.activity.onNavigationItemSelected(drawerItem("empty"));
        Session.idle(100);
        // The empty table has no points; drawing it on a 100 by 100 bitmap passes if nothing
        // throws.
        chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        session.activity.onNavigationItemSelected(drawerItem("flat"));
        Session.idle(100);
        // Both flat series sit at 4, a range of zero height, and their points must still fall
        // inside the view.
        assertDrawnInView(chart);

        // A drag to the left pans; a later tap in place leaves the pan where it was.
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() * 0.75f);
        touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() * 0.5f);
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() * 0.5f);
        int panned = ReflectionHelpers.getField(chart, "pendingOffset");
        assertTrue(panned > 0);
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() * 0.25f);
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() * 0.25f);
        assertEquals(panned, (int) ReflectionHelpers.getField(chart, "pendingOffset"));
    }

    private void back() {
        Session.idle(100);
        session.activity.onBackPressed();
    }

    private boolean shown(String tag) {
        Session.idle(100);
        return session.activity.getFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void backFollowsTheScreenRulesAndExitCloses() {
        DrawerLayout drawerLayout = (DrawerLayout) session.activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        Session.idle(100);
        session.activity.onBackPressed();
        // The drawer slides shut as frames are drawn.
        for (int frame = 0; frame < 20; frame++) {
            Session.idle(50);
            // computeScroll advances the slide by hand; twenty 50 ms frames give it a second.
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

        // With no device connected, back from Settings and from a recording both lead to Devices.
        session.activity.showFragment(R.id.nav_settings, 0);
        back();
        assertTrue(shown("Devices"));
        session.activity.onNavigationItemSelected(drawerItem("trip-1"));
        back();
        assertTrue(shown("Devices"));

        // Once connected, back from Settings leads to Live, from Live to Devices, and from Devices
        // it finishes the activity.
        session.connect();
        session.activity.showFragment(R.id.nav_settings, 0);
        back();
        assertTrue(shown("Live"));
        back();
        assertTrue(shown("Devices"));
        assertFalse(session.activity.isFinishing());
        back();
        assertTrue(session.activity.isFinishing());
    }

    @Test
    public void exitClosesTheApp() {
        shadowOf(session.activity).clickMenuItem(R.id.action_exit);
        assertTrue(session.activity.isFinishing());
    }
}
