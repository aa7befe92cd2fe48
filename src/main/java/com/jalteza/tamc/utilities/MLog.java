/*
 * Writes debug messages to the Android log under one tag, turning a null message into the text
 * "null".
 */
package com.jalteza.tamc.utilities;

import android.util.Log;

/**
 * The app's single log, written under one tag.
 */
public class MLog {

	public static final String TAG = "tamc";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
