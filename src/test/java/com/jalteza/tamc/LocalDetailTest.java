/*
 * Tests for the detail screen opened from the idStream and idItem extras after a first launch has
 * synced the database. They cover the rows shown, media playback, link and picture rows, and how
 * stored VIDEO records decide between playing a downloaded file and streaming. Each test runs
 * Host.launchSynced, writes any VIDEO records and files through download, then launches again with
 * the extras, so the second activity reads what the first stored. The player's source is read
 * through source, and videos counts records per attachment index.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalteza.tamc.sections.FragmentSectionItemDetails;
import com.jalteza.tamc.sections.FragmentSectionsSelected;
import com.jalteza.tamc.utilities.CryptoUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The synced item detail (FragmentSectionItemDetails) that MainActivity opens from the extras
 * idStream and idItem once the sync has filled the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDetailTest {

	/**
	 * Media row labels begin with a font glyph character and a space, so finding a row needs this
	 * prefix.
	 */
	static final String MUSIC = MainActivity.FONT_CHAR_MUSIC + " ";
	static final String PLAY = MainActivity.FONT_CHAR_PLAY + " ";

	@Test
	public void itemShowsItsRowsAndPlaysAMediaRow() throws Exception {
		Host.launchSynced();
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();
		View body = a.findViewById(R.id.ll_body);
		assertTrue(Host.texts(body).containsAll(Arrays.asList(
				"जादूचा बगीचा", "मुलांसाठी गोष्ट", PLAY + "चित्रफीत", MUSIC + "ऑडिओ", "राजू पाटील")));

		Host.find(body, MUSIC + "ऑडिओ").performClick();
		// The player's source is set asynchronously, so the test polls for it.
		assertTrue(Host.runUntil(() -> source(a).equals(MainActivity.SERVER_URL + "/media/tune.mp3"), 5000));
		assertTrue(a.IS_AUDIO);
	}

	@Test
	public void linkRowOpensTheBrowserAndBackReturnsToTheList() {
		Host.launchSynced();
		MainActivity a = Host.launch("idStream=1", "idItem=101").get();
		((View) Host.find(a.findViewById(R.id.ll_body), "अधिक माहिती").getParent()).performClick();
		Host.run(300);

		// The browser replaces the detail in ll_body, and its field v is the WebView it loads
		// into.
		FragmentBrowser browser = (FragmentBrowser) a.fragMgr.findFragmentById(R.id.ll_body);
		assertEquals("पावसाची गोष्ट", a.tvHeadTitle.getText().toString());
		assertEquals(MainActivity.SERVER_URL + "/pages/info.html", shadowOf((WebView) browser.v).getLastLoadedUrl());
		a.onBackPressed();
		Host.run(300);
		assertTrue(a.fragMgr.findFragmentById(R.id.ll_body) instanceof FragmentSectionsSelected);
		assertFalse(a.isFinishing());
		ListsTest.assertHeader(a, "अभिजात");
	}

	@Test
	public void binDeletesOnlyItsOwnDownload() throws Exception {
		MainActivity first = Host.launchSynced();
		// Two downloads of item 103: index 0 is the video and index 1 the audio, each with an
		// encrypted copy on disk.
		String clip = download(first, 0, "clip.mp4", "100", true);
		String tune = download(first, 1, "tune.mp3", "100", true);
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();

		// The row's second child is its bin icon; the dialog's positive button confirms the
		// delete.
		row(a, PLAY + "चित्रफीत").getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		assertFalse(new File(clip).exists());
		assertTrue(new File(tune).exists());
		assertEquals(0, videos(a, 0));
		assertEquals(1, videos(a, 1));
	}

	@Test
	public void tapHandsItsOwnFileAndIndex() throws Exception {
		MainActivity first = Host.launchSynced();
		download(first, 0, "clip.mp4", "100", true);
		// Recorded as finished at 100 percent, but no encrypted file is written, so the audio's
		// file is missing.
		download(first, 1, "tune.mp3", "100", false);
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();
		Host.run(500);

		// A finished download whose file is gone streams, and only its own record goes
		Host.find(a.findViewById(R.id.ll_body), MUSIC + "ऑडिओ").performClick();
		assertEquals(MainActivity.SERVER_URL + "/media/tune.mp3", source(a));
		assertEquals(1, videos(a, 0));
		assertEquals(0, videos(a, 1));

		// A finished download plays its own file, decrypted under its own name
		Host.find(a.findViewById(R.id.ll_body), PLAY + "चित्रफीत").performClick();
		// The decrypted copy's name joins the stream id, the item id and the media URL with
		// separators turned into underscores, and ends in _video.
		File plain = new File(MainActivity.STORAGE_PATH + "1_103_http___127.0.0.1_8089_media_clip_video.mp4");
		assertTrue(Host.runUntil(() -> source(a).equals("file://" + plain.getAbsolutePath()), 5000));
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/clip.mp4").toPath()), Files.readAllBytes(plain.toPath()));
	}

	@Test
	public void partialDownloadKeepsItsRecordWhileItsOwnFileIsThere() throws Exception {
		MainActivity first = Host.launchSynced();
		// Both records are at 50 percent; only the video gets a file, written at its plain path
		// below.
		download(first, 0, "clip.mp4", "50", false);
		download(first, 1, "tune.mp3", "50", false);
		Files.write(new File(MainActivity.STORAGE_PATH + "1_103_http___127.0.0.1_8089_media_clip_video.mp4").toPath(),
				new byte[100]);
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();

		Host.find(a.findViewById(R.id.ll_body), PLAY + "चित्रफीत").performClick();
		Host.find(a.findViewById(R.id.ll_body), MUSIC + "ऑडिओ").performClick();
		assertEquals(MainActivity.SERVER_URL + "/media/tune.mp3", source(a));
		// The video keeps its record because its file exists; the audio has no file, so it streams
		// and loses its record.
		assertEquals(1, videos(a, 0));
		assertEquals(0, videos(a, 1));
	}

	@Test
	public void recordWhoseProgressIsTheTextNullStreams() throws Exception {
		MainActivity first = Host.launchSynced();
		// The percent column holds the four-letter text null, not a number.
		download(first, 0, "clip.mp4", "null", false);
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();
		Host.find(a.findViewById(R.id.ll_body), PLAY + "चित्रफीत").performClick();
		assertEquals(MainActivity.SERVER_URL + "/media/clip.mp4", source(a));

		// Offline mode, opened on that record, streams it too
		MainActivity offline = Host.launch("idStream=1", "idItem=103", "Productitems_idProductitems=0", "IS_OFFLINE=true").get();
		assertTrue(Host.runUntil(() -> source(offline).equals(MainActivity.SERVER_URL + "/media/clip.mp4"), 5000));
	}

	@Test
	public void offlineModePlaysTheDecryptedDownload() throws Exception {
		MainActivity first = Host.launchSynced();
		download(first, 0, "clip.mp4", "100", true);
		MainActivity a = Host.launch("idStream=1", "idItem=103", "Productitems_idProductitems=0", "IS_OFFLINE=true").get();

		File plain = new File(MainActivity.STORAGE_PATH + "1_103_http___127.0.0.1_8089_media_clip_video.mp4");
		assertTrue(Host.runUntil(() -> source(a).equals("file://" + plain.getAbsolutePath()), 5000));
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/clip.mp4").toPath()), Files.readAllBytes(plain.toPath()));
		// The offline view plays the file directly and shows no item title.
		assertNull(Host.find(a.findViewById(R.id.ll_body), "जादूचा बगीचा"));
	}

	@Test
	public void pagerShowsNextAgainAfterSteppingBackFromTheLastPicture() {
		Host.launchSynced();
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();
		// View 4000 is the picture; its parent also holds the prev and next arrows at indexes 1
		// and 2.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.ll_body).findViewById(4000).getParent();
		View prev = pager.getChildAt(1), next = pager.getChildAt(2);
		assertEquals(View.GONE, prev.getVisibility());

		next.performClick();
		// Two steps reach the last picture, where next hides; one step back shows both arrows.
		next.performClick();
		assertEquals(View.GONE, next.getVisibility());
		prev.performClick();
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, prev.getVisibility());
	}

	@Test
	public void brokenCachedPictureShowsTheCover() throws Exception {
		Host.launchSynced();
		byte[] png = Files.readAllBytes(new File("stubs/files/red.png").toPath());
		// Only the first 40 bytes of the PNG are cached, so the picture cannot be decoded.
		Files.write(new File(MainActivity.STORAGE_PATH, "red.png").toPath(), Arrays.copyOf(png, 40));
		MainActivity a = Host.launch("idStream=1", "idItem=103").get();
		Host.run(300);

		ImageView picture = (ImageView) a.findViewById(R.id.ll_body).findViewById(4000);
		// The undecodable picture falls back to the cover drawable, and the rest of the detail
		// still shows.
		assertEquals(R.drawable.cover, shadowOf(picture.getDrawable()).getCreatedFromResId());
		assertNotNull(Host.find(a.findViewById(R.id.ll_body), "जादूचा बगीचा"));
	}

	/**
	 * The VIDEO record the download screen leaves for item 103's attachment index, with the
	 * encrypted copy of the stand-in's file when encrypt is set; returns that copy's path.
	 */
	private static String download(MainActivity a, int index, String file, String percent, boolean encrypt) throws Exception {
		// The path is recorded even when encrypt is false, so such a record points at a file that
		// was never written.
		String path = MainActivity.STORAGE_PATH + "encrypted_" + file;
		if (encrypt)
			CryptoUtils.encrypt("YOUR_16_BYTE_KEY", new File("stubs/files/" + file), new File(path));
		HashMap<String, String> record = new HashMap<String, String>();
		record.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		record.put(MainActivity.DB_COL_URL, MainActivity.SERVER_URL + "/media/" + file);
		record.put(MainActivity.DB_COL_EXTRA_1, percent);
		// EXTRA_1 holds the percent, EXTRA_2 and EXTRA_3 the stream and item ids, EXTRA_4 the
		// attachment index, and EXTRA_5 the encrypted path.
		record.put(MainActivity.DB_COL_EXTRA_2, "1");
		record.put(MainActivity.DB_COL_EXTRA_3, "103");
		record.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(index));
		record.put(MainActivity.DB_COL_EXTRA_5, path);
		a.dbC.insertRecord(record);
		return path;
	}

	private static int videos(MainActivity a, int index) {
		// Counts VIDEO records by attachment index alone, whatever their stream, item or progress.
		HashMap<String, String> match = new HashMap<String, String>();
		match.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		match.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(index));
		return a.dbC.retrieveRecords(match).size();
	}

	private static ViewGroup row(MainActivity a, String text) {
		return (ViewGroup) Host.find(a.findViewById(R.id.ll_body), text).getParent();
	}

	/** The source the detail screen's player was last given. */
	private static String source(MainActivity a) {
		// String.valueOf turns a null source into the text null, so the polling comparisons never
		// throw before the player has a source.
		return String.valueOf(Host.source(((FragmentSectionItemDetails) a.fragMgr.findFragmentById(R.id.ll_body)).player));
	}
}
