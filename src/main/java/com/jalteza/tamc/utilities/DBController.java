/*
 * Stores every kind of app record in one SQLite table of text columns plus an autoincrement id,
 * and reads, inserts, updates and deletes rows by a map of column values. Each filtering call
 * builds its WHERE clause and its argument list together through where(), so values are bound as
 * parameters and a null value matches an empty column. The database is opened once in the
 * constructor and kept in db for every later call. A thread running a batch calls beginTransaction
 * and then endTransaction; while it holds the controller, other threads in isAvailale or
 * beginTransaction wait on the controller's monitor until endTransaction notifies them.
 */
package com.jalteza.tamc.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalteza.tamc.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The local database: one table of records whose columns are MainActivity's DB_COL_* values and
 * whose kind is DB_COL_TYPE. Every query matches columns by value, passed as parameters.
 */
public class DBController extends SQLiteOpenHelper {

	static final String DB_NAME = "tamc.db";
	static final String TABLE = "records";
	static final String[] COLUMNS = {
		MainActivity.DB_COL_TYPE, MainActivity.DB_COL_SRV_ID, MainActivity.DB_COL_FOREIGN_KEY,
		MainActivity.DB_COL_NAME, MainActivity.DB_COL_TITLE, MainActivity.DB_COL_SUB,
		MainActivity.DB_COL_CONTENT, MainActivity.DB_COL_TIMESTAMP, MainActivity.DB_COL_EXTRA_1,
		MainActivity.DB_COL_EXTRA_2, MainActivity.DB_COL_EXTRA_3, MainActivity.DB_COL_EXTRA_4,
		MainActivity.DB_COL_EXTRA_5, MainActivity.DB_COL_EXTRA_6, MainActivity.DB_COL_EXTRA_7,
		MainActivity.DB_COL_EXTRA_10, MainActivity.DB_COL_PATH_ORIG, MainActivity.DB_COL_PATH_PROC,
		MainActivity.DB_COL_PATH_TH, MainActivity.DB_COL_URL, MainActivity.DB_COL_CAPTION,
		MainActivity.DB_COL_LOCATION, MainActivity.DB_COL_EMAIL, MainActivity.DB_COL_PHONE,
		MainActivity.DB_COL_CART_ITEM_SRV_ID, MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID };

	SQLiteDatabase db;
	// The thread that holds the database for a transaction (the sync); others wait in isAvailale
	Thread holder;

	public DBController(Context context) {
		// Schema version 1; getWritableDatabase opens the file at once and runs onCreate the first
		// time, so db is ready before any other call.
		super(context, DB_NAME, null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the id is an integer; every column in COLUMNS is TEXT, so retrieveRecords returns
		// all values, the id included, as strings.
		String sql = "CREATE TABLE " + TABLE + " (" + MainActivity.DB_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT";
		for (String col : COLUMNS)
			sql += ", " + col + " TEXT";
		db.execSQL(sql + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Waits while another thread holds the database.
	 */
	public synchronized boolean isAvailale() {
		// wait() releases the monitor, so the holder can still enter the synchronized
		// endTransaction and wake the waiters; the holder itself passes straight through.
		while (holder != null && holder != Thread.currentThread()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted waiter returns false without the database being free.
				return false;
			}
		}
		return true;
	}

	public synchronized void beginTransaction() {
		isAvailale();
		// The holder is set before the SQLite transaction begins, so other threads queue from this
		// point on.
		holder = Thread.currentThread();
		db.beginTransaction();
	}

	public synchronized void endTransaction(boolean success) {
		if (success)
			db.setTransactionSuccessful();
		db.endTransaction();
		// Cleared only after the transaction ends, then notifyAll wakes every waiter to recheck
		// the loop.
		holder = null;
		notifyAll();
	}

	public ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> match) {
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		// Rows come back in id order, so the first record is the oldest match; an empty map gives
		// a null selection and returns every row.
		Cursor c = db.query(TABLE, null, where(match, args), args.toArray(new String[0]), null, null, MainActivity.DB_COL_ID);
		while (c.moveToNext()) {
			HashMap<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				record.put(c.getColumnName(i), c.getString(i));
			records.add(record);
		}
		c.close();
		return records;
	}

	/**
	 * The DB_COL_ID of the first record that matches, or null.
	 */
	public String retrieveId(HashMap<String, String> match) {
		ArrayList<HashMap<String, String>> records = retrieveRecords(match);
		// The id comes back as a string, like every value read through getString.
		return records.isEmpty() ? null : records.get(0).get(MainActivity.DB_COL_ID);
	}

	public long insertRecord(HashMap<String, String> values) {
		return db.insert(TABLE, null, contentValues(values));
	}

	public int updateRecord(HashMap<String, String> values, HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		return db.update(TABLE, contentValues(values), where(match, args), args.toArray(new String[0]));
	}

	public int deleteRecord(HashMap<String, String> match) {
		ArrayList<String> args = new ArrayList<String>();
		return db.delete(TABLE, where(match, args), args.toArray(new String[0]));
	}

	public void printRecords() {
		for (HashMap<String, String> record : retrieveRecords(new HashMap<String, String>()))
			MLog.log("Record = " + record);
	}

	ContentValues contentValues(HashMap<String, String> values) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> e : values.entrySet())
			cv.put(e.getKey(), e.getValue());
		return cv;
	}

	/**
	 * "col1 = ? AND col2 IS NULL ..." for the map, its values added to args; null for an empty map.
	 */
	String where(HashMap<String, String> match, ArrayList<String> args) {
		String where = null;
		for (Map.Entry<String, String> e : match.entrySet()) {
			// Terms and args are built in the same pass, so each ? lines up with its value
			// whatever order the HashMap iterates in. Example: {type: "x", title: null} gives
			// "type = ? AND title IS NULL" with args ["x"].
			String term = e.getValue() == null ? e.getKey() + " IS NULL" : e.getKey() + " = ?";
			if (e.getValue() != null)
				args.add(e.getValue());
			where = where == null ? term : where + " AND " + term;
		}
		return where;
	}
}
