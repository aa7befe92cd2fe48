/*
 * Robolectric tests of the video download screen reached from the About page's mp4 row and from an
 * online item's list. They follow a download from DOWNLOAD to CANCEL, saving it encrypted under
 * STORAGE_PATH with a VIDEO record marked "100" in DB_COL_EXTRA_1, and playing a decrypted copy
 * that is deleted when the screen is left. Other cases cover resuming a partial file, a save that
 * fails, cancelling a running download, the favourite toggle needing a login, and a record whose
 * file can't be used being dropped for streaming. The helpers at the end build the VIDEO record
 * key and open the screen.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalteza.tamc.sections.FragmenItemDetailsThirdOnline;
import com.jalteza.tamc.sections.FragmentSectionDownloads;
import com.jalteza.tamc.sections.FragmentSectionPlayer;
import com.jalteza.tamc.sections.FragmentSectionsSelectedDetail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The stream URL of the About item's mp4, also the URL stored in its VIDEO record.
	 */
	static final String CLIP = "http://127.0.0.1:8089/media/clip.mp4";
	// The plain (partial or decrypted) file of the About item's mp4
	static final String PLAIN = "100_1000_http___127.0.0.1_8089_media_clip_video.mp4";

	@Test
	public void downloadIsSavedEncryptedAndPlaysBackDecrypted() throws Exception {
		MainActivity activity = Host.launchSynced();
		// The same bytes the stub server sends, read straight from the stubs folder.
		byte[] clip = Files.readAllBytes(Paths.get("stubs/files/clip.mp4"));
		Button download = openDownloadScreen(activity).getView().findViewById(R.id.btn_Download);
		assertEquals("DOWNLOAD", download.getText().toString());
		download.performClick();
		// While the download runs, the button reads CANCEL.
		assertEquals("CANCEL", download.getText().toString());

		assertTrue(Host.runUntil(() -> saved(activity), 10000));
		File encrypted = new File(video(activity).get(0).get(MainActivity.DB_COL_EXTRA_5));
		assertTrue(encrypted.length() > 0);
		// The stored file is the encrypted copy, not the raw clip.
		assertFalse(Arrays.equals(clip, Files.readAllBytes(encrypted.toPath())));
		// The player is first set to the stream and switches to a file URI once the decrypted copy
		// exists.
		assertTrue(Host.runUntil(() -> "file".equals(Host.source(FragmentSectionPlayer.player).getScheme()), 10000));
		File played = new File(Host.source(FragmentSectionPlayer.player).getPath());
		assertEquals(MainActivity.STORAGE_PATH + PLAIN, played.getPath());
		assertArrayEquals(clip, Files.readAllBytes(played.toPath()));

		// Leaving drops the decrypted copy; the page's row, opened again, decrypts the download
		activity.onBackPressed();
		// onBackPressed deletes the decrypted copy at once.
		assertFalse(played.exists());
		openAbout(activity);
		((View) Host.find(activity.findViewById(R.id.ll_body), "परिचय").getParent()).performClick();
		// The row's player now uses a newly decrypted copy at the same path instead of the stream.
		assertTrue(Host.runUntil(() -> Uri.fromFile(played).equals(Host.source(FragmenItemDetailsThirdOnline.player)), 10000));
		assertArrayEquals(clip, Files.readAllBytes(played.toPath()));
	}

	@Test
	public void partialDownloadResumesWithRangeAndKeepsItsRecord() throws Exception {
		MainActivity activity = Host.launchSynced();
		byte[] clip = Files.readAllBytes(Paths.get("stubs/files/clip.mp4"));
		String plain = MainActivity.STORAGE_PATH + PLAIN;
		// The first 1000 bytes of the clip stand as a download stopped partway.
		Files.write(Paths.get(plain), Arrays.copyOf(clip, 1000));
		HashMap<String, String> record = videoKey();
		// A progress of 24 with DB_COL_EXTRA_5 at the plain partial file makes the screen offer
		// RESUME.
		record.put(MainActivity.DB_COL_EXTRA_1, "24");
		record.put(MainActivity.DB_COL_EXTRA_5, plain);
		activity.dbC.insertRecord(record);

		Button download = openDownloadScreen(activity).getView().findViewById(R.id.btn_Download);
		assertEquals("RESUME", download.getText().toString());
		download.performClick();
		assertTrue(Host.runUntil(() -> saved(activity), 10000));
		assertTrue(Host.runUntil(() -> "file".equals(Host.source(FragmentSectionPlayer.player).getScheme()), 10000));
		// The played copy equals the whole clip, so only the rest was fetched and added to the
		// first 1000 bytes.
		assertArrayEquals(clip, Files.readAllBytes(Paths.get(Host.source(FragmentSectionPlayer.player).getPath())));
	}

	@Test
	public void downloadThatFailsToSaveLeavesNoRecordAndSaysSo() {
		MainActivity activity = Host.launchSynced();
		Button download = openDownloadScreen(activity).getView().findViewById(R.id.btn_Download);
		// Where the encrypted copy goes, a folder: encryption fails
		assertTrue(new File(MainActivity.STORAGE_PATH + PLAIN.replace(".mp4", ".encryp")).mkdir());
		download.performClick();

		assertTrue(Host.runUntil(() -> "Error in saving video".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, video(activity).size());
		// The failure removes the record and the plain file and puts the button back to DOWNLOAD.
		assertFalse(new File(MainActivity.STORAGE_PATH + PLAIN).exists());
		assertEquals("DOWNLOAD", download.getText().toString());
	}

	@Test
	public void runningDownloadAsksBeforeBackAndCancelDropsFileAndRecord() {
		MainActivity activity = Host.launchSynced();
		FragmentSectionDownloads screen = openDownloadScreen(activity);
		Button download = screen.getView().findViewById(R.id.btn_Download);
		File plain = new File(MainActivity.STORAGE_PATH + PLAIN);
		// Holding the database controller keeps the download thread waiting at its record, after
		// it has opened the file: the download is still running
		synchronized (activity.dbC) {
			download.performClick();
			assertTrue(Host.runUntil(() -> plain.exists(), 5000));
			// Back while downloading asks first instead of leaving.
			screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Video is Downloading", shadowOf(dialog).getTitle());
			// The negative button keeps the download running and the screen open.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertEquals("CANCEL", download.getText().toString());
			// CANCEL is pressed while the thread is still blocked, so the cancel is seen before
			// the download can finish.
			download.performClick();
		}
		assertTrue(Host.runUntil(() -> "DOWNLOAD".equals(download.getText().toString()), 10000));
		assertEquals(0, video(activity).size());
		assertFalse(plain.exists());
		// Cancelling removes the file and record but keeps the screen.
		assertTrue(screen.isAdded());
	}

	@Test
	public void favouriteTogglesOnlyWhenSignedIn() {
		MainActivity activity = Host.launchSynced();
		Button favourite = openDownloadScreen(activity).getView().findViewById(R.id.btn_favorite);
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
		// The same DB_COL_EXTRA_3 value as videoKey, so it matches the About item.
		key.put(MainActivity.DB_COL_EXTRA_3, "1000");

		favourite.performClick();
		// Signed out, the tap changes neither the label nor the table.
		assertEquals("Add to favorites", favourite.getText().toString().trim());
		assertEquals(0, activity.dbC.retrieveRecords(key).size());

		activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().putString("isLogin", "true").commit();
		// Once isLogin is "true", each tap flips the label and adds or removes the one FAVOURITE
		// record.
		for (String label : new String[] { "Remove from favourites", "Add to favorites", "Remove from favourites" }) {
			favourite.performClick();
			assertEquals(label, favourite.getText().toString().trim());
			assertEquals(label.startsWith("Remove") ? 1 : 0, activity.dbC.retrieveRecords(key).size());
		}
	}

	@Test
	public void downloadRecordWithoutUsableFileIsDroppedAndStreamed() throws Exception {
		MainActivity activity = Host.launchSynced();
		String encrypted = MainActivity.STORAGE_PATH + "broken.encryp";
		// A five-byte file stands as an encrypted copy that can't be decrypted.
		Files.write(Paths.get(encrypted), new byte[5]);
		HashMap<String, String> record = videoKey();
		// Marked complete, so the row tries the file before the stream.
		record.put(MainActivity.DB_COL_EXTRA_1, "100");
		record.put(MainActivity.DB_COL_EXTRA_5, encrypted);
		activity.dbC.insertRecord(record);

		openAbout(activity);
		((View) Host.find(activity.findViewById(R.id.ll_body), "परिचय").getParent()).performClick();
		Host.run(200);
		// The row falls back to the stream URL, deleting the file and dropping its record.
		assertEquals(Uri.parse(CLIP), Host.source(FragmenItemDetailsThirdOnline.player));
		assertFalse(new File(encrypted).exists());
		assertEquals(0, video(activity).size());
	}

	@Test
	public void onlineDetailPlaysDownloadDecrypted() throws Exception {
		MainActivity activity = Host.launch("FILTER=6").get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "बंद दरवाजा") != null, 10000));
		tap(Host.find(body, "बंद दरवाजा"));
		assertTrue(Host.runUntil(() -> Host.find(body, "रहस्य चित्रफीत") != null, 10000));
		((ViewGroup) Host.find(body, "रहस्य चित्रफीत").getParent()).getChildAt(1).performClick();
		Host.run(200);
		FragmentSectionDownloads screen = (FragmentSectionDownloads) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
		screen.getView().findViewById(R.id.btn_Download).performClick();
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(MainActivity.DB_COL_EXTRA_3, "203");
		// The file names follow PLAIN's pattern with this item's 2 and 203 in place of the About
		// item's 100 and 1000.
		key.put(MainActivity.DB_COL_EXTRA_5, MainActivity.STORAGE_PATH + "2_203_http___127.0.0.1_8089_media_clip_video.encryp");
		assertTrue(Host.runUntil(() -> activity.dbC.retrieveRecords(key).size() == 1
				&& "file".equals(Host.source(FragmentSectionPlayer.player).getScheme()), 10000));

		// Back to the list, where the item's detail now reads the download record
		activity.onBackPressed();
		File played = new File(MainActivity.STORAGE_PATH + "2_203_http___127.0.0.1_8089_media_clip_video.mp4");
		// Going back deletes the decrypted copy here too.
		assertFalse(played.exists());
		tap(Host.find(body, "बंद दरवाजा"));
		assertTrue(Host.runUntil(() -> Host.find(body, "रहस्य चित्रफीत") != null, 10000));
		Host.find(body, "रहस्य चित्रफीत").performClick();
		FragmentSectionsSelectedDetail detail = (FragmentSectionsSelectedDetail) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS);
		// The detail screen finds the record and plays a fresh decrypted copy.
		assertTrue(Host.runUntil(() -> Uri.fromFile(played).equals(Host.source(detail.player)), 10000));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/clip.mp4")), Files.readAllBytes(played.toPath()));

		// Its download icon hands on the finished download: the screen plays it, DOWNLOAD hidden
		((ViewGroup) Host.find(body, "रहस्य चित्रफीत").getParent()).getChildAt(1).performClick();
		Host.run(200);
		FragmentSectionDownloads again = (FragmentSectionDownloads) activity.fragMgr.findFragmentById(R.id.ll_body);
		// Opened for a finished download, the screen starts at "100", plays the file and hides
		// DOWNLOAD.
		assertEquals("100", again.percentDownload);
		assertTrue(Host.runUntil(() -> Uri.fromFile(played).equals(Host.source(FragmentSectionPlayer.player)), 10000));
		assertEquals(View.GONE, again.getView().findViewById(R.id.btn_Download).getVisibility());
	}

	private static void tap(View view) {
		// Climbs to the nearest ancestor with a click listener, since list labels don't carry one.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** The key of the About item's mp4 (its first attachment) in a VIDEO record. */
	private static HashMap<String, String> videoKey() {
		// Host.match builds a map from alternating column and value arguments; these values pick
		// the About item's first attachment.
		return Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO, MainActivity.DB_COL_EXTRA_2, "100",
				MainActivity.DB_COL_EXTRA_3, "1000", MainActivity.DB_COL_EXTRA_4, "0", MainActivity.DB_COL_URL, CLIP);
	}

	private static ArrayList<HashMap<String, String>> video(MainActivity activity) {
		return activity.dbC.retrieveRecords(videoKey());
	}

	/** One VIDEO record, complete and pointing at the encrypted copy. */
	private static boolean saved(MainActivity activity) {
		ArrayList<HashMap<String, String>> records = video(activity);
		// Complete means progress "100" and a path ending in the encrypted copy's suffix.
		return records.size() == 1 && "100".equals(records.get(0).get(MainActivity.DB_COL_EXTRA_1))
				&& records.get(0).get(MainActivity.DB_COL_EXTRA_5).endsWith("_video.encryp");
	}

	private static void openAbout(MainActivity activity) {
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_about).performClick();
		Host.run(200);
	}

	/** The download icon of the About page's mp4 row. */
	private static FragmentSectionDownloads openDownloadScreen(MainActivity activity) {
		openAbout(activity);
		((ViewGroup) Host.find(activity.findViewById(R.id.ll_body), "परिचय").getParent()).getChildAt(2).performClick();
		Host.run(200);
		return (FragmentSectionDownloads) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
	}
}
