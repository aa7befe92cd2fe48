/*
 * Test support shared by all the tests here. startServer starts the shared ContentServer once and
 * makes the shadow media player accept any source. launch builds MainActivity from key=value
 * extras. runUntil drives the main looper while the app's own threads make real network and
 * database calls. serve gives one test a private scripted or failing server, crashes records the
 * exceptions that end threads, and texts and find read only the views a user could see.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.loading.ThreadStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;

/**
 * The host's part, shared by the tests and the Launcher: the content server stand-in on the port
 * of the app's server setting, a device that can play any media, MainActivity built with the
 * given extras, and the main looper run while the app's threads work.
 */
public class Host {

	/**
	 * Set once by startServer and never stopped, so every later launch in the same loaded class
	 * reuses this ContentServer.
	 */
	static ContentServer server;

	public static void startServer() {
		// The port is read from the app's own server_url resource, so the app and ContentServer
		// always use the same port.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		try {
			// The null check stops a second start from this class; a port already bound elsewhere
			// ends in the caught exception instead.
			if (server == null)
				server = ContentServer.start(port);
		} catch (UncheckedIOException e) {
			// Already serving in this JVM (another sandbox started it)
		}
		// Every source reports a 60000 ms duration and no preparation delay, so the shadow player
		// can prepare and play any file or URL the app gives it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * A server on a free port of this machine for one test. It counts each connection in calls,
	 * then answers with reply as a JSON body, or, with no reply, closes the connection unanswered
	 * as a failing network would. Returns its base URL.
	 */
	public static String serve(String reply, AtomicInteger calls) throws IOException {
		// Port 0 lets the system pick a free port, and binding to loopback keeps it on this
		// machine.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					// The connection is counted before anything is read, so a connection that gets
					// no answer still counts as one request.
					calls.incrementAndGet();
					// With no reply, the try-with-resources closes the socket at once, and the
					// client sees a failed request.
					if (reply == null)
						continue;
					// The request's head, then as many bytes as its Content-Length gives
					InputStream in = socket.getInputStream();
					StringBuilder head = new StringBuilder();
					// Reads one byte at a time until the blank line that ends the headers, or
					// until the stream ends.
					for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1;)
						head.append((char) c);
					// Lowercasing makes the header match ignore case. For example,
					// 'Content-Length: 42' gives 42, and a head without that header gives 0.
					int length = head.toString().toLowerCase().matches("(?s).*content-length: *\\d+.*")
							? Integer.parseInt(head.toString().toLowerCase().replaceAll("(?s).*content-length: *(\\d+).*", "$1")) : 0;
					// Consumes the request body before answering, so no unread bytes are left in
					// the socket when it closes.
					in.readNBytes(length);
					byte[] body = reply.getBytes(StandardCharsets.UTF_8);
					// Content-Length counts UTF-8 bytes, not characters, because the reply may
					// hold non-ASCII text.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\n"
							+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					socket.getOutputStream().write(body);
				} catch (IOException e) {
					// Only a closed ServerSocket ends the thread; any other I/O error drops just
					// that connection, and the loop waits for the next one.
					if (server.isClosed())
						return;
				}
			}
		});
		// Daemon thread, so the server, which is never closed, cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	/**
	 * For a screen whose request to a failing server (counting in calls) was just started: one
	 * failed request and no more until the pause is over, then another; after leave, none at all.
	 */
	public static void assertAskedAgainAfterAPauseUntilLeft(Runnable leave, AtomicInteger calls) {
		assertTrue(runUntil(() -> calls.get() > 0, 5000));
		// After a further second of real time, fewer than 5 connections shows the screen is not
		// retrying at once in a tight loop.
		run(1000);
		int failed = calls.get();
		assertTrue(failed < 5);
		// Moves the looper clock forward by CONN_TIMEOUT, which should run the delayed retry the
		// screen posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ThreadStreams.CONN_TIMEOUT));
		assertTrue(runUntil(() -> calls.get() > failed, 5000));

		leave.run();
		// The real-time wait lets a request already under way finish before the count is taken.
		run(1000);
		int left = calls.get();
		// Two full pauses pass on the looper clock, so any retry still posted would have run and
		// been counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ThreadStreams.CONN_TIMEOUT));
		run(1000);
		assertEquals(left, calls.get());
	}

	/**
	 * The exceptions that end a thread from now on, as they would end the app on a device.
	 */
	public static List<Throwable> crashes() {
		// Copy-on-write, because the handler adds from the dying thread while the test reads the
		// list from its own thread.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// The handler in place before is still called, or the trace is printed; the new handler is
		// never removed, so later calls chain onto it.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			crashes.add(e);
			if (before != null)
				before.uncaughtException(thread, e);
			else
				e.printStackTrace();
		});
		return crashes;
	}

	/**
	 * Starts MainActivity with key=value pairs as the launching Intent's extras.
	 */
	public static ActivityController<MainActivity> launch(String... keyValues) {
		startServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		for (String kv : keyValues) {
			// Limit 2 keeps any '=' inside the value; a pair without '=' becomes an extra whose
			// value is an empty string.
			String[] parts = kv.split("=", 2);
			intent.putExtra(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Starts the app and waits until its sync has stored the stand-in's items.
	 */
	public static MainActivity launchSynced() {
		MainActivity activity = launch().get();
		HashMap<String, String> items = match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		// Polls for up to 15 s until the database holds at least one record of the item type.
		if (!runUntil(() -> !activity.dbC.retrieveRecords(items).isEmpty(), 15000))
			throw new AssertionError("The sync stored no items");
		return activity;
	}

	/**
	 * A database match of column, value pairs.
	 */
	public static HashMap<String, String> match(String... keyValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Reads the arguments as alternating keys and values. An odd count throws on the last key,
		// and a repeated key keeps its later value.
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	/**
	 * The source the player was last given.
	 */
	public static Uri source(EasyVideoPlayer player) {
		// Read by reflection from the player's private field, because the test needs the exact Uri
		// the player was given.
		return ReflectionHelpers.getField(player, "mSource");
	}

	/**
	 * Runs the main looper while the app's threads work, for ms milliseconds.
	 */
	public static void run(long ms) {
		// A condition that is never true makes runUntil wait the whole time.
		runUntil(() -> false, ms);
	}

	/**
	 * Runs the main looper until done holds, for at most ms milliseconds; returns done.
	 */
	public static boolean runUntil(BooleanSupplier done, long ms) {
		// The deadline uses wall-clock time because the awaited work runs on real threads, not on
		// the looper's clock.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idling, so a true result already includes the UI updates the app's
			// threads posted.
			if (done.getAsBoolean())
				return true;
			// The deadline is checked after the condition, so the condition is tested at least
			// once, even when ms is 0.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// Gives the app's background threads real time between looper passes; an interrupt
				// ends the wait as if time ran out.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * The texts of the TextViews shown under root, in layout order.
	 */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	/**
	 * The shown TextView under root whose text contains text, or null.
	 */
	public static TextView find(View root, String text) {
		// A hidden view hides its whole subtree, so the search stops here.
		if (!root.isShown())
			return null;
		// Depth-first with the parent before its children: the first substring match in layout
		// order wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Same walk as find; empty texts are skipped so blank labels do not appear in the list.
	 */
	static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
