/*
 * Checks what the sync started by MainActivity writes to the local database by counting records of
 * each DB_COL_TYPE through dbC. One test checks the counts and how an item links to its stream,
 * pictures and attachments. Another checks that a second launch replaces the synced records and
 * keeps those of USER_TYPES. The last checks that nothing syncs offline until the activity resumes
 * with a network. Each test takes 9 ITEM records as the sign that a sync has finished.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The sync (ThreadStreams) that MainActivity starts fills the local database with the
 * stand-in's streams and items.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Record types written by the user and not by the sync; after a re-sync exactly one of each
	 * must remain.
	 */
	static final String[] USER_TYPES = { MainActivity.DB_RECORD_TYPE_LIKE, MainActivity.DB_RECORD_TYPE_FAVOURITE,
		MainActivity.DB_RECORD_TYPE_VIDEO, MainActivity.DB_RECORD_TYPE_SUBTITLE, MainActivity.DB_RECORD_TYPE_NOW_PLAYING };

	@Test
	public void syncStoresTheStreamsWithTheirItems() {
		MainActivity a = Host.launch().get();
		// 9 items is the done signal, so assertCounts can run right after it.
		assertTrue(Host.runUntil(() -> count(a, MainActivity.DB_RECORD_TYPE_ITEM) == 9, 15000));

		assertCounts(a);
		// retrieveId gives the local id of stream 1, not its SRV_ID. Items must point to their
		// stream through FOREIGN_KEY holding that local id.
		String stream1 = a.dbC.retrieveId(match(MainActivity.DB_RECORD_TYPE_STREAM, MainActivity.DB_COL_SRV_ID, "1"));
		HashMap<String, String> item = a.dbC.retrieveRecords(match(MainActivity.DB_RECORD_TYPE_ITEM, MainActivity.DB_COL_SRV_ID, "103")).get(0);
		assertEquals(stream1, item.get(MainActivity.DB_COL_FOREIGN_KEY));
		assertEquals("जादूचा बगीचा", item.get(MainActivity.DB_COL_TITLE));
		assertEquals("बाल", item.get(MainActivity.DB_COL_EXTRA_1));
		ArrayList<HashMap<String, String>> pictures = a.dbC.retrieveRecords(
				match(MainActivity.DB_RECORD_TYPE_PICTURE, MainActivity.DB_COL_FOREIGN_KEY, item.get(MainActivity.DB_COL_ID)));
		// Pictures and attachments are picked by position 2, so the test relies on retrieveRecords
		// returning them in a fixed order.
		assertEquals("blue.png", pictures.get(2).get(MainActivity.DB_COL_PATH_PROC));
		HashMap<String, String> attachment = a.dbC.retrieveRecords(
				match(MainActivity.DB_RECORD_TYPE_ATTACHMENT, MainActivity.DB_COL_FOREIGN_KEY, item.get(MainActivity.DB_COL_ID))).get(2);
		assertEquals(MainActivity.SERVER_URL + "/media/captions.srt", attachment.get(MainActivity.DB_COL_URL));
		assertEquals("चित्रफीत", attachment.get(MainActivity.DB_COL_CAPTION));
	}

	@Test
	public void nextSyncReplacesItsRecordsAndKeepsTheUsersOwn() {
		MainActivity a = Host.launch().get();
		assertTrue(Host.runUntil(() -> count(a, MainActivity.DB_RECORD_TYPE_ITEM) == 9, 15000));
		for (String type : USER_TYPES)
			a.dbC.insertRecord(match(type, MainActivity.DB_COL_EXTRA_3, "103"));
		String stream1 = a.dbC.retrieveId(match(MainActivity.DB_RECORD_TYPE_STREAM, MainActivity.DB_COL_SRV_ID, "1"));

		// The app started again runs the sync at once
		Host.launch();
		// A new local id for stream 1 shows that the sync deleted and re-inserted its records. The
		// unchanged counts afterwards show that nothing was duplicated.
		assertTrue(Host.runUntil(() -> !stream1.equals(
				a.dbC.retrieveId(match(MainActivity.DB_RECORD_TYPE_STREAM, MainActivity.DB_COL_SRV_ID, "1"))), 15000));
		assertCounts(a);
		for (String type : USER_TYPES)
			assertEquals(type, 1, count(a, type));
	}

	@Test
	public void syncWaitsForAConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original NetworkInfo is kept so that it can be restored later.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity a = controller.get();
		Host.run(1500);
		// 1500 of run time without a network must leave zero streams.
		assertEquals(0, count(a, MainActivity.DB_RECORD_TYPE_STREAM));

		// Back on line, the app notices when it resumes
		shadowOf(cm).setActiveNetworkInfo(network);
		// The test only pauses and resumes the same controller, with no relaunch, so the sync must
		// start from the resume path.
		controller.pause().resume();
		assertTrue(Host.runUntil(() -> count(a, MainActivity.DB_RECORD_TYPE_ITEM) == 9, 15000));
	}

	private static void assertCounts(MainActivity a) {
		assertEquals(4, count(a, MainActivity.DB_RECORD_TYPE_STREAM));
		assertEquals(9, count(a, MainActivity.DB_RECORD_TYPE_ITEM));
		assertEquals(12, count(a, MainActivity.DB_RECORD_TYPE_PICTURE));
		assertEquals(4, count(a, MainActivity.DB_RECORD_TYPE_URL));
		assertEquals(13, count(a, MainActivity.DB_RECORD_TYPE_ATTACHMENT));
		assertEquals(3, count(a, MainActivity.DB_RECORD_TYPE_LOCATION));
		assertEquals(3, count(a, MainActivity.DB_RECORD_TYPE_CONTACT));
	}

	private static int count(MainActivity a, String type) {
		HashMap<String, String> match = new HashMap<String, String>();
		match.put(MainActivity.DB_COL_TYPE, type);
		return a.dbC.retrieveRecords(match).size();
	}

	/**
	 * Builds the query map from the record type plus one more column to match.
	 */
	private static HashMap<String, String> match(String type, String column, String value) {
		HashMap<String, String> match = new HashMap<String, String>();
		match.put(MainActivity.DB_COL_TYPE, type);
		match.put(column, value);
		return match;
	}
}
