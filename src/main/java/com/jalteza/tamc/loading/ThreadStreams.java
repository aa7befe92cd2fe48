/*
 * Runs as a polling loop on its own thread. Every half second it checks whether a sync is due and
 * allowed by app.ENABLE_SYNC and the activity's IS_CONNECTED. If so, fetch posts the project id to
 * the streams API and returns the stream array. store then clears the synced record types and
 * inserts streams, their items through storeItem, and each item's pictures and child records, all
 * inside one transaction. Each row id returned by insertRecord becomes the foreign key of that
 * row's children.
 */
package com.jalteza.tamc.loading;

import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.utilities.DBController;
import com.jalteza.tamc.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync: while its run flag is set, fetches the project's streams with all their items from
 * the server whenever app.ENABLE_SYNC and the connection allow, and stores them in the local
 * database, replacing the previous sync's records. The user's own records stay.
 */
public class ThreadStreams implements ZCRunnable {

	/**
	 * Both timeouts are in milliseconds: one for connecting, one for waiting on socket data.
	 */
	public static final int CONN_TIMEOUT = 5000;
	public static final int SOCK_TIMEOUT = 10000;
	/**
	 * After a success the next sync is one minute later; a failure leaves nextSync unchanged, so
	 * it is retried after the next poll.
	 */
	public static final int SYNC_INTERVAL = 60000;
	static final int POLL_INTERVAL = 500;

	/**
	 * Every record type this class writes; store deletes each one before inserting, so a type
	 * added to the inserts but not to this list would grow on every sync.
	 */
	static final String[] SYNCED_TYPES = { MainActivity.DB_RECORD_TYPE_STREAM, MainActivity.DB_RECORD_TYPE_ITEM,
		MainActivity.DB_RECORD_TYPE_PICTURE, MainActivity.DB_RECORD_TYPE_URL, MainActivity.DB_RECORD_TYPE_ATTACHMENT,
		MainActivity.DB_RECORD_TYPE_LOCATION, MainActivity.DB_RECORD_TYPE_CONTACT };

	MainActivity activity;
	DBController dbC;
	/**
	 * Boxed Boolean, and run compares it with Boolean.TRUE, so null stops the loop just as false
	 * does.
	 */
	Boolean RUN_FLAG = true;

	public ThreadStreams(MainActivity activity) {
		this.activity = activity;
		this.dbC = activity.dbC;
	}

	@Override
	public void setRunFlag(Boolean runFlag) {
		RUN_FLAG = runFlag;
	}

	@Override
	public void run() {
		// Starting at 0 makes the first allowed pass sync at once.
		long nextSync = 0;
		while (Boolean.TRUE.equals(RUN_FLAG)) {
			if (System.currentTimeMillis() >= nextSync && activity.app.ENABLE_SYNC && activity.IS_CONNECTED) {
				try {
					store(fetch());
					// Reached only after both fetch and store finish; any exception skips it.
					nextSync = System.currentTimeMillis() + SYNC_INTERVAL;
				} catch (Exception e) {
					MLog.log("Sync failed: " + e);
				}
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				// Interruption ends the thread without touching RUN_FLAG.
				return;
			}
		}
	}

	JSONArray fetch() throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(MainActivity.API_STREAMS);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// The params form field holds a JSON array with one object that carries the project id.
		nameValuePairs.add(new BasicNameValuePair("params", "[{\"idProject\": \"" + MainActivity.PID + "\"}]"));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		HttpResponse response = httpclient.execute(httppost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole response body is buffered in memory before parsing.
		response.getEntity().writeTo(out);
		JSONObject jsonObj = new JSONObject(out.toString("UTF-8"));
		// Any result other than success becomes an exception that run catches, so store is never
		// reached and the database keeps its records.
		if (!jsonObj.getString("result").equals("success"))
			throw new Exception("Server answered " + jsonObj.getString("result"));
		// value holds the stream array as a JSON string, so it is parsed a second time.
		return new JSONArray(jsonObj.getString("value"));
	}

	/**
	 * Replaces the synced records with the streams in one transaction.
	 */
	void store(JSONArray streams) throws Exception {
		// A closed database skips this sync without an error, and run still schedules the next one
		// a minute later.
		if (!dbC.isOpen())
			return;
		// success stays false if any step below throws, and the finally block passes it to
		// endTransaction.
		boolean success = false;
		dbC.beginTransaction();
		try {
			for (String type : SYNCED_TYPES)
				dbC.deleteRecord(record(type, null));
			for (int i = 0; i < streams.length(); i++) {
				JSONObject stream = streams.getJSONObject(i).getJSONObject("productstream");
				HashMap<String, String> mapStream = record(MainActivity.DB_RECORD_TYPE_STREAM, null);
				mapStream.put(MainActivity.DB_COL_SRV_ID, stream.getString("idProductstreamContainer"));
				mapStream.put(MainActivity.DB_COL_NAME, stream.optString("name"));
				// The new row's id, as a string, becomes the foreign key of this stream's items.
				String idStream = String.valueOf(dbC.insertRecord(mapStream));

				// A stream without a productitems array makes getJSONArray throw, which aborts the
				// whole store.
				JSONArray items = streams.getJSONObject(i).getJSONArray("productitems");
				for (int j = 0; j < items.length(); j++)
					storeItem(items.getJSONObject(j), idStream);
			}
			success = true;
		} finally {
			dbC.endTransaction(success);
		}
		MLog.log("Sync stored " + streams.length() + " streams");
	}

	void storeItem(JSONObject jsonItem, String idStream) throws Exception {
		// Required keys are read with getString and throw when missing; the extras use optString
		// and become empty strings instead.
		JSONObject item = jsonItem.getJSONObject("items");
		HashMap<String, String> mapItem = record(MainActivity.DB_RECORD_TYPE_ITEM, idStream);
		mapItem.put(MainActivity.DB_COL_SRV_ID, item.getString("idProductitems"));
		mapItem.put(MainActivity.DB_COL_TITLE, item.getString("title"));
		mapItem.put(MainActivity.DB_COL_SUB, item.getString("subtitle"));
		mapItem.put(MainActivity.DB_COL_CONTENT, item.getString("content"));
		mapItem.put(MainActivity.DB_COL_TIMESTAMP, item.getString("timestampPublish"));
		// Pairs of JSON key and column: even indexes hold keys, odd ones columns; extra8 and
		// extra9 are not read.
		String[] extras = { "extra1", MainActivity.DB_COL_EXTRA_1, "extra2", MainActivity.DB_COL_EXTRA_2,
			"extra3", MainActivity.DB_COL_EXTRA_3, "extra4", MainActivity.DB_COL_EXTRA_4, "extra5", MainActivity.DB_COL_EXTRA_5,
			"extra6", MainActivity.DB_COL_EXTRA_6, "extra7", MainActivity.DB_COL_EXTRA_7, "extra10", MainActivity.DB_COL_EXTRA_10 };
		for (int k = 0; k < extras.length; k += 2)
			mapItem.put(extras[k + 1], item.optString(extras[k]));
		String idItem = String.valueOf(dbC.insertRecord(mapItem));

		JSONArray pictures = jsonItem.getJSONArray("pictures");
		for (int k = 0; k < pictures.length(); k++) {
			JSONObject picture = pictures.getJSONObject(k);
			HashMap<String, String> map = record(MainActivity.DB_RECORD_TYPE_PICTURE, idItem);
			// Only the file name after the last slash is stored.
			map.put(MainActivity.DB_COL_PATH_ORIG, fileName(picture.optString("pathOriginal")));
			map.put(MainActivity.DB_COL_PATH_PROC, fileName(picture.optString("pathProcessed")));
			map.put(MainActivity.DB_COL_PATH_TH, fileName(picture.optString("pathThumbnail")));
			dbC.insertRecord(map);
		}
		storeChildren(jsonItem.getJSONArray("urls"), MainActivity.DB_RECORD_TYPE_URL, idItem,
			MainActivity.DB_COL_URL, MainActivity.DB_COL_CAPTION);
		storeChildren(jsonItem.getJSONArray("attachments"), MainActivity.DB_RECORD_TYPE_ATTACHMENT, idItem,
			MainActivity.DB_COL_URL, MainActivity.DB_COL_CAPTION);
		storeChildren(jsonItem.getJSONArray("locations"), MainActivity.DB_RECORD_TYPE_LOCATION, idItem,
			MainActivity.DB_COL_LOCATION, MainActivity.DB_COL_CAPTION);
		storeChildren(jsonItem.getJSONArray("contacts"), MainActivity.DB_RECORD_TYPE_CONTACT, idItem,
			MainActivity.DB_COL_NAME, MainActivity.DB_COL_EMAIL, MainActivity.DB_COL_PHONE);
	}

	/**
	 * One record per object, each named column taken from the object's key of the same name.
	 */
	void storeChildren(JSONArray arr, String type, String foreignKey, String... cols) throws Exception {
		// Each column name is also used as the JSON key, so the server's keys must equal these
		// column constants' values.
		for (int k = 0; k < arr.length(); k++) {
			HashMap<String, String> map = record(type, foreignKey);
			for (String col : cols)
				map.put(col, arr.getJSONObject(k).optString(col));
			dbC.insertRecord(map);
		}
	}

	HashMap<String, String> record(String type, String foreignKey) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		if (foreignKey != null)
			map.put(MainActivity.DB_COL_FOREIGN_KEY, foreignKey);
		return map;
	}

	static String fileName(String path) {
		// Example: "a/b/c.jpg" gives "c.jpg"; without a slash lastIndexOf returns -1, so the whole
		// string is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
