/*
 * Drives MainActivity under Robolectric and checks two player screens: the one a list row's play
 * icon opens (FragmenItemDetailsSecondOnline) and the one an About-page media row opens
 * (FragmenItemDetailsThirdOnline). Each test launches the activity through Host and reaches a
 * player with tapPlay or playAboutRow. It then clicks buttons and checks the requested
 * orientation, the flDown frame, records read through dbC, and toasts or dialogs. Sign-in is
 * simulated only by writing isLogin=true into LoginPrefs, so every favourite or download path that
 * needs a signed-in user calls signIn first.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.classes.AttatchmentVideo;
import com.jalteza.tamc.sections.FragmenItemDetailsSecondOnline;
import com.jalteza.tamc.sections.FragmenItemDetailsThirdOnline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A list row's play icon plays its audio in FragmenItemDetailsSecondOnline, and the player screen
 * FragmenItemDetailsThirdOnline opens from a media row of the About page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * The expected source of the audio rows. It is compared both with the stored now-playing URL
	 * and with the player's Uri, so it must match the served URL text exactly.
	 */
	static final String MP3 = "http://127.0.0.1:8089/media/tune.mp3";
	/**
	 * The expected source of the About page's video row. It is also the base of the file names the
	 * download test expects.
	 */
	static final String MP4 = "http://127.0.0.1:8089/media/clip.mp4";

	@Test
	public void listRowPlayIconPlaysTheAudio() throws Exception {
		MainActivity activity = Host.launch().get();
		Fragment down = tapPlay(activity, "पावसाची गोष्ट");

		// The now-playing record is found by type alone and get(0) is taken, so the tap must have
		// written it. An empty result throws IndexOutOfBoundsException instead of failing an
		// assertion.
		HashMap<String, String> nowPlaying = activity.dbC.retrieveRecords(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_NOW_PLAYING)).get(0);
		assertEquals("पावसाची गोष्ट", nowPlaying.get(MainActivity.DB_COL_TITLE));
		assertEquals(MP3, nowPlaying.get(MainActivity.DB_COL_URL));
		assertTrue(down instanceof FragmenItemDetailsSecondOnline);
		assertEquals(View.VISIBLE, activity.flDown.getVisibility());
		EasyVideoPlayer player = (EasyVideoPlayer) down.getView().findViewById(R.id.player);
		// Playback starts asynchronously, so the test waits for isPlaying within the 5000 limit
		// before it compares the source Uri.
		assertTrue(Host.runUntil(player::isPlaying, 5000));
		assertEquals(Uri.parse(MP3), Host.source(player));

		// Back closes the player, and the list under it shows again
		activity.onBackPressed();
		// The checks come after Host.run(200), so the work started by back has had time to take
		// effect. isFinishing being false shows that back closed only the player and not the
		// activity.
		Host.run(200);
		assertNull(activity.fragMgr.findFragmentById(R.id.ll_down));
		assertEquals(View.GONE, activity.flDown.getVisibility());
		assertFalse(player.isPlaying());
		assertFalse(activity.isFinishing());
		assertTrue(Host.find(activity.findViewById(R.id.ll_body), "पावसाची गोष्ट") != null);
	}

	@Test
	public void audioPlayerFullscreenShareAndFavourite() throws Exception {
		MainActivity activity = Host.launchSynced();
		View view = tapPlay(activity, "संध्याकाळ").getView();
		View head = activity.findViewById(R.id.rl_head);

		// mBtnSubmit is read as a static of EasyVideoPlayer and acts as the fullscreen toggle. The
		// first click must request landscape and hide rl_head; the second must restore portrait
		// and show it.
		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.GONE, head.getVisibility());
		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, head.getVisibility());

		view.findViewById(R.id.btn_share).performClick();
		assertShareChooser(activity);

		// Signed out the favourite button asks to sign in; signed in it adds, under the row's stream
		// and item, and only that song's player shows it
		Button favourite = (Button) view.findViewById(R.id.btn_favorite);
		// Before signIn the LoginPrefs flag is unset, so the click must show a dialog instead of
		// adding a favourite.
		favourite.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		signIn(activity);
		favourite.performClick();
		assertEquals("   Remove from favourites", favourite.getText().toString());
		// Exactly one FAVOURITE record with EXTRA_2 "2" and EXTRA_3 "201" must exist; a second
		// insert for the same click would make the size 2.
		assertEquals(1, activity.dbC.retrieveRecords(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE,
				MainActivity.DB_COL_EXTRA_2, "2", MainActivity.DB_COL_EXTRA_3, "201")).size());
		// closePlayer between taps makes each tapPlay build a new player. The labels checked below
		// therefore come from what a fresh screen reads back, not from the clicked button's own
		// state.
		activity.closePlayer();
		View other = tapPlay(activity, "पावसाची गोष्ट").getView();
		assertEquals("   Add to favorites", ((Button) other.findViewById(R.id.btn_favorite)).getText().toString());
		activity.closePlayer();
		View again = tapPlay(activity, "संध्याकाळ").getView();
		assertEquals("   Remove from favourites", ((Button) again.findViewById(R.id.btn_favorite)).getText().toString());
	}

	@Test
	public void aboutMediaRowStreamsWithSubtitlesOnAndOff() throws Exception {
		MainActivity activity = Host.launch().get();
		EasyVideoPlayer player = playAboutRow(activity, "परिचय").player;
		assertEquals(Uri.parse(MP4), Host.source(player));

		// The test waits up to 10000 for btsubtitle to become visible. It then advances the main
		// looper's clock by 1000 ms before it looks for the caption among the player's texts.
		assertTrue(Host.runUntil(() -> EasyVideoPlayer.btsubtitle.getVisibility() == View.VISIBLE, 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(Host.texts(player).contains("नमस्कार!"));
		// Unchecking the toggle must remove the caption within the 300 ms the clock is then
		// advanced.
		EasyVideoPlayer.btsubtitle.setChecked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(Host.texts(player).contains("नमस्कार!"));
	}

	@Test
	public void playerScreenFullscreenShareMinimiseAndClose() {
		MainActivity activity = Host.launch().get();
		View view = playAboutRow(activity, "परिचय").getView();
		// The download area must hide in fullscreen and come back in portrait, together with
		// rl_head.
		View downloads = view.findViewById(R.id.dwnldLayout);

		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.GONE, downloads.getVisibility());
		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, downloads.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_head).getVisibility());

		view.findViewById(R.id.btn_share).performClick();
		assertShareChooser(activity);

		// but_down minimises the player. flDown must become SCREEN_WIDTH / 2 wide and SCREEN_WIDTH
		// / 3 high with integer division; for example, 1080 gives 540 by 360 pixels.
		view.findViewById(R.id.but_down).performClick();
		assertEquals(MainActivity.SCREEN_WIDTH / 2, activity.flDown.getLayoutParams().width);
		assertEquals(MainActivity.SCREEN_WIDTH / 3, activity.flDown.getLayoutParams().height);

		// but_close must reach the same end state as back in the first test: no fragment in
		// ll_down and flDown gone.
		view.findViewById(R.id.but_close).performClick();
		Host.run(200);
		assertNull(activity.fragMgr.findFragmentById(R.id.ll_down));
		assertEquals(View.GONE, activity.flDown.getVisibility());
	}

	@Test
	public void playerScreenFavouriteOnlyWhenSignedIn() {
		MainActivity activity = Host.launch().get();
		Button favourite = (Button) playAboutRow(activity, "परिचय").getView().findViewById(R.id.btn_favorite);
		// The About page favourite is expected under EXTRA_2 "100" and EXTRA_3 "1000"; 1000 is
		// also the SRV_ID that playAboutRow waits for.
		HashMap<String, String> aboutFavourite = Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE,
				MainActivity.DB_COL_EXTRA_2, "100", MainActivity.DB_COL_EXTRA_3, "1000");

		// Signed out, the click must change neither the label nor the database.
		favourite.performClick();
		assertEquals("   Add to favorites", favourite.getText().toString());
		assertTrue(activity.dbC.retrieveRecords(aboutFavourite).isEmpty());

		signIn(activity);
		favourite.performClick();
		assertEquals("   Remove from favourites", favourite.getText().toString());
		assertEquals(1, activity.dbC.retrieveRecords(aboutFavourite).size());
		// A second click while signed in must delete the record again, so the favourite toggles
		// and never stacks.
		favourite.performClick();
		assertEquals("   Add to favorites", favourite.getText().toString());
		assertTrue(activity.dbC.retrieveRecords(aboutFavourite).isEmpty());
	}

	@Test
	public void storedZeroPercentDownloadStreamsAndAudioBecomesABar() {
		MainActivity activity = Host.launch().get();
		// Stores a VIDEO record for 100/1000 before the row is opened, with EXTRA_1 "0", EXTRA_4
		// "1" and the MP3 URL. By the test's name EXTRA_1 is a download percentage, and at 0 the
		// player must still take the MP3 URL as its source.
		activity.dbC.insertRecord(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO, MainActivity.DB_COL_EXTRA_1, "0",
				MainActivity.DB_COL_EXTRA_2, "100", MainActivity.DB_COL_EXTRA_3, "1000", MainActivity.DB_COL_EXTRA_4, "1",
				MainActivity.DB_COL_URL, MP3));
		FragmenItemDetailsThirdOnline fragment = playAboutRow(activity, "परिचय ऑडिओ");

		assertEquals(Uri.parse(MP3), Host.source(fragment.player));
		// An audio source must shrink flDown to a 50 dp bar and set IS_AUDIO. dpToPixels keeps the
		// check right at any test density.
		assertEquals(activity.dpToPixels(50), activity.flDown.getLayoutParams().height);
		assertTrue(activity.IS_AUDIO);
	}

	@Test
	public void listRowPlayersAttachmentSurvivesSerialization() throws Exception {
		MainActivity activity = Host.launch().get();
		// The attachment must round-trip through Java serialization. Its JSON array is compared by
		// toString, because the two copies are distinct objects.
		AttatchmentVideo attachment = ((FragmenItemDetailsSecondOnline) tapPlay(activity, "पावसाची गोष्ट")).attatchmentVideo;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(attachment);
		}
		AttatchmentVideo copy = (AttatchmentVideo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(MP3, copy.getPath());
		assertEquals(attachment.getJsonArrayAttatchments().toString(), copy.getJsonArrayAttatchments().toString());
	}

	@Test
	public void listRowDownloadThatFailsToSaveLeavesNoRecordAndSaysSo() throws Exception {
		MainActivity activity = Host.launchSynced();
		signIn(activity);
		View view = tapPlay(activity, "पावसाची गोष्ट").getView();
		// Where the encrypted copy goes, a folder: encryption fails
		File encrypted = new File(Environment.getExternalStorageDirectory(), "TAMCVideos/Encrypted/1_101_0_video.encryp");
		// assertTrue on mkdirs makes sure the directory really exists, so the failure comes from
		// that blocking directory and not from a missing folder.
		assertTrue(encrypted.mkdirs());
		Button download = (Button) view.findViewById(R.id.btn_Download);
		download.performClick();

		assertTrue(Host.runUntil(() -> "Error in saving video".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the failure no VIDEO record may remain, the plain .mp4 must not exist and the
		// button must show its idle label again. Together these mean the failed save leaves
		// nothing behind.
		assertTrue(activity.dbC.retrieveRecords(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO)).isEmpty());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "TAMCVideos/1_101_0_video.mp4").exists());
		assertEquals("   Save for offline viewing", download.getText().toString());
	}

	@Test
	public void listRowDownloadThatFailsSaysSo() throws Exception {
		MainActivity activity = Host.launchSynced();
		signIn(activity);
		View view = tapPlay(activity, "पावसाची गोष्ट").getView();
		// Where the download goes, a folder: the file can't be written
		assertTrue(new File(Environment.getExternalStorageDirectory(), "TAMCVideos/1_101_0_video.mp4").mkdirs());
		view.findViewById(R.id.btn_Download).performClick();

		// Only the toast is checked for this failure. Records, files and the label are not
		// asserted here.
		assertTrue(Host.runUntil(() -> "Error in downloading video".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void playerScreenDownloadThatFailsToSaveLeavesNoRecordAndSaysSo() {
		MainActivity activity = Host.launch().get();
		View view = playAboutRow(activity, "परिचय").getView();
		assertTrue(new File(MainActivity.STORAGE_PATH + "100_1000_http___127.0.0.1_8089_media_clip_video.encryp").mkdir());
		Button download = (Button) view.findViewById(R.id.btn_Download);
		download.performClick();
		// The label must switch to CANCEL at once, before the failure arrives, and must read
		// DOWNLOAD after it.
		assertEquals("CANCEL", download.getText().toString());

		assertTrue(Host.runUntil(() -> "Error in saving video".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(activity.dbC.retrieveRecords(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO)).isEmpty());
		assertFalse(new File(MainActivity.STORAGE_PATH + "100_1000_http___127.0.0.1_8089_media_clip_video.mp4").exists());
		assertEquals("DOWNLOAD", download.getText().toString());
	}

	/** Taps the play icon of the first category list's row titled title; returns the player in ll_down. */
	private static Fragment tapPlay(MainActivity activity, String title) {
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, title) != null, 15000));
		// The title view sits two levels below its row, and the play icon is the first child of
		// the row's third child. Any change to that row layout breaks these index-based lookups.
		ViewGroup row = (ViewGroup) Host.find(body, title).getParent().getParent();
		((ViewGroup) row.getChildAt(2)).getChildAt(0).performClick();
		// The player is read from ll_down after 500 of run time, so a slower fragment change would
		// make this return null.
		Host.run(500);
		return activity.fragMgr.findFragmentById(R.id.ll_down);
	}

	/** Opens the About page once the sync stored it, taps its media row captioned caption and waits for playback. */
	private static FragmenItemDetailsThirdOnline playAboutRow(MainActivity activity, String caption) {
		HashMap<String, String> about = Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM, MainActivity.DB_COL_SRV_ID, "1000");
		// The About page needs the ITEM record with SRV_ID 1000, so this waits up to 15000 for the
		// sync to store it before the side menu is opened.
		assertTrue(Host.runUntil(() -> !activity.dbC.retrieveRecords(about).isEmpty(), 15000));
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_about).performClick();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, caption) != null, 15000));
		((View) Host.find(body, caption).getParent()).performClick();
		assertTrue(Host.runUntil(() -> activity.fragMgr.findFragmentById(R.id.ll_down) instanceof FragmenItemDetailsThirdOnline
				&& FragmenItemDetailsThirdOnline.player.isPlaying(), 10000));
		return (FragmenItemDetailsThirdOnline) activity.fragMgr.findFragmentById(R.id.ll_down);
	}

	private static void assertShareChooser(MainActivity activity) {
		// getNextStartedActivity takes the intent off the queue, so each share click is checked
		// exactly once. The chooser must wrap an ACTION_SEND intent in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	private static void signIn(MainActivity activity) {
		// commit() writes synchronously, so the very next click already sees the flag.
		activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().putString("isLogin", "true").commit();
	}

}
