/*
 * Two public flags kept on the Application object, read and set by the screens and by the sync
 * thread.
 */
package com.jalteza.tamc;

import android.app.Application;

/**
 * Application-wide switches: the screens turn ENABLE_SYNC off while they show local data, and set
 * ISGOINGOUTOFAPP when they hand over to another app.
 */
public class TamcApp extends Application {

	public boolean ENABLE_SYNC = true;
	public boolean ISGOINGOUTOFAPP = false;
}
