/*
 * Robolectric tests of DatabaseHelper on a database named test. Each test opens it with one
 * three-column table and closes it afterwards. Table names are passed wrapped in square brackets,
 * except to tableExists, which takes the bare name.
 */
package work.recon.datalogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final String[] COLUMNS = {"time", "temp", "note"};
    private DatabaseHelper db;

    @Before
    public void open() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "test");
        // INTEGER, REAL and TEXT columns let getColumnType be checked against each kind of stored
        // value.
        db.createTable("[run 1]", COLUMNS, new String[]{"INTEGER", "REAL", "TEXT"});
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void insertRecordsSplitsPastTheStatementBound() {
        // 400 rows of 3 values: 1200 bound values, more than one statement takes.
        Object[][] rows = new Object[400][];
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{(long) i, i * 0.5, "n" + i};
        db.insertRecords("[run 1]", COLUMNS, rows);
        assertEquals(400, db.getRecordCount("[run 1]"));
        // The results are Android Cursor field types: 1 for integer, 2 for float and 3 for string,
        // matching the long, double and String values inserted.
        assertEquals(1, db.getColumnType("[run 1]", 0));
        assertEquals(2, db.getColumnType("[run 1]", 1));
        assertEquals(3, db.getColumnType("[run 1]", 2));
        assertEquals(Arrays.asList(COLUMNS), Arrays.asList(db.getColumnNames("[run 1]")));

        // One column: 600 rows go in, as many as one statement may hold.
        db.createTable("[times]", new String[]{"time"}, new String[]{"INTEGER"});
        Object[][] times = new Object[600][];
        for (int i = 0; i < times.length; i++) times[i] = new Object[]{(long) i};
        db.insertRecords("[times]", new String[]{"time"}, times);
        assertEquals(600, db.getRecordCount("[times]"));
    }

    @Test
    public void tablesAreFoundListedAndRemoved() {
        assertTrue(db.tableExists("run 1"));
        assertFalse(db.tableExists("run"));
        // android_metadata is the table Android adds to each database it opens, so it is listed
        // beside run 1.
        assertEquals(Arrays.asList("android_metadata", "run 1"), Arrays.asList(db.getTableNames()));
        assertEquals(0, db.getRecordCount("[run 1]"));
        // An empty table has no row to take a type from.
        assertEquals(0, db.getColumnType("[run 1]", 0));

        // After removeTable, tableExists no longer finds run 1.
        db.removeTable("[run 1]");
        assertFalse(db.tableExists("run 1"));
        // A missing table is only logged.
        db.removeTable("[run 1]");
    }
}
