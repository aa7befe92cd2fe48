/*
 * Exercises DBController's match maps against a fresh launch: which rows a map selects, how null
 * turns into an IS NULL test, and that update and delete change only the rows the map selects.
 * Each test inserts three LIKE records that differ in server id, foreign key and title, and counts
 * what comes back.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalteza.tamc.utilities.DBController;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The database controller's rules, through the app's own controller (activity.dbC): a record
 * matches when every value of the map equals its column, a null value matching an empty column.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void matchNeedsEveryValueAndNullMeansEmpty() {
		DBController db = Host.launch().get().dbC;
		// The apostrophe shows values are bound as parameters and never pasted into the SQL.
		db.insertRecord(like("1", "5", "O'Hara"));
		db.insertRecord(like("1", "6", null));
		db.insertRecord(like("2", null, null));

		// Only type and server id are given, so both records with server id 1 match.
		assertEquals(2, db.retrieveRecords(like("1", "", "")).size());
		assertEquals("6", db.retrieveRecords(like("1", "6", "")).get(0).get(MainActivity.DB_COL_FOREIGN_KEY));
		// No record has foreign key 7, so retrieveId gives null.
		assertNull(db.retrieveId(like("1", "7", "")));
		// A null foreign key turns into IS NULL, which matches only the third record.
		assertEquals("2", db.retrieveRecords(like("", null, "")).get(0).get(MainActivity.DB_COL_SRV_ID));
		assertEquals(1, db.retrieveRecords(like("", "", "O'Hara")).size());
	}

	@Test
	public void updateAndDeleteTouchOnlyTheMatches() {
		DBController db = Host.launch().get().dbC;
		db.insertRecord(like("1", "5", null));
		db.insertRecord(like("1", "6", null));
		db.insertRecord(like("2", null, null));

		HashMap<String, String> values = new HashMap<String, String>();
		values.put(MainActivity.DB_COL_TITLE, "seen");
		// Both server-id-1 records are updated, so the count is 2.
		assertEquals(2, db.updateRecord(values, like("1", "", "")));
		assertEquals(2, db.retrieveRecords(like("", "", "seen")).size());
		// The server-id-2 record keeps its empty title.
		assertNull(db.retrieveRecords(like("2", "", "")).get(0).get(MainActivity.DB_COL_TITLE));

		// Only the record with no foreign key is deleted, leaving the two titled "seen".
		assertEquals(1, db.deleteRecord(like("", null, "")));
		assertEquals(0, db.retrieveRecords(like("2", "", "")).size());
		assertEquals(2, db.retrieveRecords(like("", "", "")).size());
	}

	/**
	 * A LIKE record's map; "" leaves that column out.
	 */
	private static HashMap<String, String> like(String srvId, String foreignKey, String title) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
		String[] cols = { MainActivity.DB_COL_SRV_ID, MainActivity.DB_COL_FOREIGN_KEY, MainActivity.DB_COL_TITLE };
		String[] vals = { srvId, foreignKey, title };
		for (int i = 0; i < cols.length; i++)
			if (!"".equals(vals[i]))
				map.put(cols[i], vals[i]);
		return map;
	}
}
