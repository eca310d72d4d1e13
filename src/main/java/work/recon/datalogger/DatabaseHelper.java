package work.recon.datalogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DatabaseHelper contains methods for accessing the SQLiteDatabase tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set by onCreate during the constructor's getWritableDatabase call and again when that call
	 * returns; every other method uses this field.
	 */
	private SQLiteDatabase database = null;

	/**
	 * The constructor
	 * @param c sets the app context
	 * @param n sets the file name
	 */
	public DatabaseHelper(Context c, String n) {
		// Schema version 1. onUpgrade does nothing, so raising the version changes no tables.
		super(c, n, null, 1);
		Log.d("DBSHelper", "DBSHelper" );
		// On a new file this call runs onCreate before returning.
		database = this.getWritableDatabase();
	}

	/**
	 * Opens database, sets global instance. Allows creation of metadata table.
	 * @param db is the writeable SQLiteDatabase instance
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBSHelper", "onCreate:" + db.getPath() );
		// Must be assigned before tableExists, createTable and insertRow, which use this field
		// rather than db.
		database = db;
		// if the android_metadata table is not present, please insert it
		if (!tableExists("android_metadata")) {
			String[] mFrom = { "locale" };
			String[] mTypes = { "TEXT" };
			createTable("android_metadata", mFrom, mTypes);
			HashMap<String, String> mMeta = new HashMap<String, String>();
			mMeta.put("locale", "en_US");
			insertRow("android_metadata", mMeta);
		}
	}

	/**
	 * Updator method used to upgrade schema as needed.
	 * @param db is the writeable SQLiteDatabase instance.
	 * @param oldVersion is the old schema version
	 * @param newVersion is the new schema version
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the column type of a record for a column.
	 * @param t is the name of the table to query
	 * @param c is the column id.
	 * @return an int indicating the type of data. 0=NULL 1=INTEGER 2=FLOAT 3=STRING 4=BLOB
	 */
	public int getColumnType(String t, int c) {
		// The type comes from the first row only; SQLite lets other rows hold other types. A
		// table with no rows gives 0 (NULL).
		Cursor mCursor = database.query( t, null, null, null, null, null, null );
		int columnType = mCursor.moveToFirst() ? mCursor.getType(c) : Cursor.FIELD_TYPE_NULL;
		mCursor.close();
		Log.d("DBSHelper", "getColumnType: " + t + " (" + c + ") = " + columnType);
		return columnType;
	}

	/**
	 * Insert a row into a table
	 * @param t table name
	 * @param v a hashmap key/value pair keyed by column name, valued by the value to insert
	 * @return the id of the inserted row
	 */
	public long insertRow(String t, HashMap<String, String> v) {
		ContentValues mValues = new ContentValues();
		for (String key : v.keySet()) { mValues.put(key, v.get(key)); }
		return database.insert( t, null, mValues );
	}

	/**
	 * Inserts values into columns into a table
	 * @param t the name of the table to insert new values
	 * @param f an array of strings with the names of columns
	 * @param v an array of strings with the values to insert
	 * @return the id of the row
	 */
	public long insertValues(String t, String[] f, String[] v) {
		// Mismatched arrays return -1, the same value insert returns on failure, so callers can't
		// tell the two apart.
		if (f.length != v.length) { return -1; }
		ContentValues mValues = new ContentValues();
		for (int i=0; i < f.length; i++) { mValues.put(f[i], v[i]); }
		return database.insert(t, null, mValues);
	}

	/*
	Select query params:
	boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit
	 */

	/**
	 * Queries a table for a subset of values
	 * @param t is a table name to query
	 * @param c is an array of column names to retrieve, or null for all columns
	 * @param s is the selection filter (the query portion after WHERE)
	 * @param g is the group filter (GROUP BY)
	 * @param h is the having filter (comparative expression used with GROUP clause)
	 * @param o is the orderby (allow ordering of results)
	 * @param l is the limit (number of records to return)
	 * @return a Cursor object that can be used to iterate over the query results
	 */
	public Cursor queryRecords(String t, String[] c, String s, String g, String h, String o, String l) {
		Log.d("DBSHelper", "getRecords:" + t + " lim:" + l );
		return database.query(true,t,c,s,null,g,h,o,l);
	}

	/**
	 * Add records to a SQLite table using a batchInsert method.
	 * @param t String containing the table name
	 * @param f String[] containing an array of columns to insert to
	 * @param v Object[] containing 2 dimensional array of values to insert
	 */
	public void insertRecords(String t,String[] f, Object[][] v) {
		Log.d("DBSHelper", "insertRecords: " + t + " : " + v.length );
		Cursor mCursor = database.rawQuery( "SELECT sqlite_version() AS version", new String[]{} );
		try {
			int mVersion = 0;
			if (mCursor.moveToFirst()) {
				String sVersion = mCursor.getString(0);
				// Each part takes three digits: "3.7.11" becomes 3007011 and "3.45.1" 3045001.
				// With no row, mVersion stays 0 and the UNION ALL form is used.
				String[] sParts = sVersion.split("\\.");
				mVersion = Integer.parseInt(sParts[0]) * 1000000 + Integer.parseInt(sParts[1]) * 1000 + Integer.parseInt(sParts[2]);
			}
			int i = 0; // the loop iterator
			int mFields = f.length; // the number of fields in each record .length
			// records per statement, keeping the bound values below SQLite's default host parameter limit
			// and the rows within its default compound SELECT limit of 500
			int mRows = Math.min(500, Math.max(1, 999 / Math.max(1, mFields)));
			for (int mStart = 0; mStart < v.length; mStart += mRows) {
				int mEnd = Math.min(v.length, mStart + mRows);
				StringBuilder mSqlString = new StringBuilder(); // the string used to build the batch insert
				List<Object> mArgs = new ArrayList<Object>(); // the values bound to the statement
				// use good method if SQLite Version 3.7.11 and above; alternate sql statement building with less than that
				if ( mVersion >= 3007011 ) {
					// this method is built to be compatible with SQLite version 3.7.11+.
					// First build the command for INSERT and the list of fields.
					mSqlString.append("INSERT INTO ").append(t).append(" (");
					for (i = 0; i < mFields; i++) {
						mSqlString.append(f[i]);
						mSqlString.append( (i<mFields-1) ? ", " : "" );
					}
					mSqlString.append(") VALUES ");
					// loop through the SQL string, append record separator and new values
					for (int i2 = mStart; i2 < mEnd; i2++) {
						mSqlString.append("(");
						for (int i3 = 0; i3 < mFields; i3++) {
							mSqlString.append("?");
							mArgs.add(v[i2][i3]);
							mSqlString.append( (i3<mFields-1) ? ", " : ")" );
						}
						mSqlString.append(  (i2<mEnd-1 ) ? ", " : "" );
					}
				} else {
					// this method is built to be compatible with SQLite version 3.7 and above.
					// First build the command for INSERT and the list of fields.
					mSqlString.append("INSERT INTO ").append(t).append(" SELECT ");
					for (i = 0; i < mFields; i++) {
						mSqlString.append("?");
						mArgs.add(v[mStart][i]);
						mSqlString.append(" AS ").append(f[i]).append((i < mFields - 1) ? ", " : "");
					}
					// loop through the SQL string, append record separator and new values
					for (i = mStart + 1; i < mEnd; i++) {
						mSqlString.append(" UNION ALL SELECT ");
						for (int i2 = 0; i2 < mFields; i2++) {
							mSqlString.append("?");
							mArgs.add(v[i][i2]);
							mSqlString.append(  (i2 < mFields - 1) ? ", " : "" );
						}
					}
				}
				// Values are bound as arguments; table and column names go into the SQL text as
				// given.
				database.execSQL(mSqlString.toString(), mArgs.toArray() );
			}
		} finally {
			// The cursor only serves the version read; it is closed even when an insert throws.
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Confirms a table exists
	 * @param s string containing the table name to confirm
	 * @return true if the table exists, false if it doesn't
	 */
	public boolean tableExists(String s) {
		boolean mResult = false;
		// The name is bound as a parameter; only tables match, not views or indexes.
		Cursor mCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{s});
		try {
			if (mCursor.moveToFirst()) { mResult = s.equals(mCursor.getString(0)); }
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		Log.d( "DBSHelper", "tableExists: " + s + " = " + mResult );
		return mResult;
	}

	/**
	 * Returns a list of table names in the database
	 * @return a string array containing the table names
	 */
	public String[] getTableNames() {
		// With no tables, this one-element array, holding null, is returned.
		String[] mTables = new String[1];
		// this will return table entries for tables
		Cursor mCursor = database.rawQuery( "SELECT * FROM sqlite_master WHERE type='table' ", new String[]{} );
		try {
			if (mCursor.moveToFirst()) {
				int mCount = mCursor.getCount();
				mTables = new String[mCount];
				for (int i = 0; i < mCount; i++) {
					mCursor.moveToPosition(i);
					// Columns of sqlite_master are type, name, tbl_name, rootpage and sql.
					mTables[i] = mCursor.getString(1); // the second entry in the record is the table name
				}
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		Log.d("DBSHelper", "getTableNames => " + mTables.length );
		return mTables;
	}

	/**
	 * Removes a table from the database
	 * @param t is a string representing the table name to remove
	 */
	public void removeTable(String t) {
		try {
			// Failures, a missing table included, are only logged.
			database.execSQL("DROP TABLE " + t);
			Log.d("DBSHelper", "removeTable:" + t);
		} catch (Exception e) {
			Log.d("DBSHelper", "Error: " + e.getMessage());
		}
	}

	/**
	 * Create a table with two arrays: one with columns and one with column Types.
	 * @param t is a string representing the intended table name.
	 * @param c is a string array containing the column names.
	 * @param tc is a string array containing the column types.
	 */
	public void createTable(String t, String[] c, String[] tc) {
		String mSqlCommand = "";
		for (int i=0; i < c.length; i++ ) {
			// c and tc are paired by index; tc must be at least as long as c.
			mSqlCommand += c[i] + " " + tc[i];
			if (i<c.length-1) { mSqlCommand += ","; }
		}
		try {
			// Failures, such as an existing table, are logged, not thrown.
			database.execSQL("CREATE TABLE " + t + " (" + mSqlCommand + ")");
			Log.d( "DBSHelper", "createTable: " + t + " / " + mSqlCommand );
		} catch (Exception e) {
			Log.d("DBSHelper", "Error: " + e.getMessage());
		}
	}

	/**
	 * Returns the column names as a string array
	 * @param t table name to query
	 * @return a string array containing column names, or an empty array.
	 */
	public String[] getColumnNames(String t) {
		// Names come from the cursor's columns, so an empty table still yields them.
		Cursor mCursor = database.query( t, null, null, null, null, null, null );
		String[] mColumns = mCursor.getColumnNames();
		mCursor.close();
		Log.d("DBSHelper", "getColumnNames: " + t + " => " + mColumns.length );
		return mColumns;
	}

	/**
	 * Closes the database
	 */
	public synchronized void close() {
		// super.close() closes the helper's own database; the field is closed as well.
		super.close();
		Log.d("DBSHelper", "close" );
		if (database != null) { database.close(); }
	}

	/**
	 * Queries for the record count
	 * @param t is the table name to query
	 * @return the number of records in the table
	 */
	public int getRecordCount(String t) {
		String mSqlCommand = "SELECT COUNT(*) AS Count FROM " + t;
		int mResult = 0;
		Cursor mCursor = database.rawQuery( mSqlCommand, new String[]{} );
		try {
			// 0 when the query returns no row.
			if (mCursor.moveToFirst()) { mResult = mCursor.getInt(0); }
		} finally {
			if (mCursor != null) { mCursor.close(); }
		}
		Log.d("DBSHelper", "getRecordCount: " + t + " = " + mResult);
		return mResult;
	}
}
