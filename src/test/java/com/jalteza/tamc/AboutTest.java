/*
 * Robolectric tests of the About page, opened from the side menu after a synced launch, driving
 * real views and checking the intents the activity starts. They cover the page's texts, its
 * picture being fetched from the local server, saved to STORAGE_PATH and only then zoomable, the
 * share, map and contact actions, sync being off while the page is shown and back on after it, and
 * the media rows that stream in the overlay or open the download screen. Host supplies the launch,
 * the wait-for-condition loop, view lookup by text and the stub server.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.sections.FragmenItemDetailsThirdOnline;
import com.jalteza.tamc.sections.FragmentSectionDownloads;
import com.jalteza.tamc.sections.FragmentSectionPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	static final String MEDIA = "http://127.0.0.1:8089/media/";

	@Test
	public void aboutPageShowsSyncedItemPictureShareMapAndContact() {
		MainActivity activity = openAbout();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.texts(body).containsAll(Arrays.asList("आमच्याविषयी", "About us", "परिचय", "परिचय ऑडिओ",
				"पुणे कार्यालय", "संपादक")));
		// Sync stays off while the About page is shown; the end of this test checks it comes back
		// on.
		assertFalse(activity.app.ENABLE_SYNC);

		// The picture is fetched from the server, shown and kept for the next visit
		assertTrue(Host.runUntil(() -> new File(MainActivity.STORAGE_PATH + "blue.png").length() > 0, 10000));
		// 4000 is the id the page gives its picture view.
		ImageView picture = body.findViewById(4000);
		// No longer the cover placeholder, so the fetched picture was set.
		assertNotEquals(R.drawable.cover, shadowOf(picture.getDrawable()).getCreatedFromResId());

		Host.find(body, "\u21AA").performClick();
		// The tap starts a chooser, and the share intent travels inside it as EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("आमच्याविषयी\n\nAbout us\n\n"));

		((View) Host.find(body, "पुणे कार्यालय").getParent()).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=18.52,73.85", map.getDataString());

		((View) Host.find(body, "संपादक").getParent()).performClick();
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("editor@example.org", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("संपादक", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

		// Leaving the page turns the sync back on
		activity.ivHeadMenu.performClick();
		// Choosing another menu entry leaves the About page.
		activity.findViewById(R.id.tv_side_bal).performClick();
		Host.run(200);
		assertTrue(activity.app.ENABLE_SYNC);
	}

	@Test
	public void mediaRowPlaysInOverlayAndDownloadIconOpensDownloadScreen() {
		MainActivity activity = openAbout();
		View body = activity.findViewById(R.id.ll_body);

		// The mp4 row streams in ll_down with the srt of the same caption as its subtitles
		((View) Host.find(body, "परिचय").getParent()).performClick();
		Host.run(200);
		// The mp4 row opens its player fragment in the ll_down overlay, which must also be made
		// visible.
		assertTrue(activity.fragMgr.findFragmentById(R.id.ll_down) instanceof FragmenItemDetailsThirdOnline);
		assertEquals(View.VISIBLE, activity.flDown.getVisibility());
		assertEquals(Uri.parse(MEDIA + "clip.mp4"), Host.source(FragmenItemDetailsThirdOnline.player));
		// The subtitle button shows only once the matching srt has loaded, which takes longer than
		// the fixed run above.
		assertTrue(Host.runUntil(() -> EasyVideoPlayer.btsubtitle.getVisibility() == View.VISIBLE, 10000));
		activity.closePlayer();

		// The mp3 row's download icon opens the download screen over the page
		ViewGroup row = (ViewGroup) Host.find(body, "परिचय ऑडिओ").getParent();
		// Child 2 of a media row is its download icon.
		row.getChildAt(2).performClick();
		Host.run(200);
		Fragment download = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
		assertTrue(download instanceof FragmentSectionDownloads);
		// The download screen's view sits inside ll_body, over the page rather than replacing the
		// activity.
		assertEquals(body, download.getView().getParent());
		assertEquals("A", ((FragmentSectionDownloads) download).opt);
		assertEquals(Uri.parse(MEDIA + "tune.mp3"), Host.source(FragmentSectionPlayer.player));

		// Playing, the mp3 keeps the screen and its DOWNLOAD button; X closes the screen
		EasyVideoPlayer player = FragmentSectionPlayer.player;
		assertTrue(Host.runUntil(player::isPlaying, 5000));
		// The DOWNLOAD button stays visible while the mp3 plays.
		assertTrue(download.getView().findViewById(R.id.btn_Download).isShown());
		download.getView().findViewById(R.id.but_close).performClick();
		Host.run(200);
		assertFalse(download.isAdded());
		assertFalse(player.isPlaying());
		// Closing the screen stops playback and leaves the About page's rows and title in place.
		assertTrue(Host.find(body, "परिचय ऑडिओ") != null);
		assertEquals("About", activity.tvHeadTitle.getText().toString());
	}

	@Test
	public void pictureZoomsOnlyOnceStoredLocally() {
		MainActivity activity = openAbout();
		View body = activity.findViewById(R.id.ll_body);
		// Still downloading: a tap does nothing
		body.findViewById(4000).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(Host.runUntil(() -> new File(MainActivity.STORAGE_PATH + "blue.png").length() > 0, 10000));

		activity.ivHeadMenu.performClick();
		// Reopening the page makes it read the stored file, after which a tap opens
		// ZoomImageActivity with that path.
		activity.findViewById(R.id.tv_side_about).performClick();
		Host.run(500);
		activity.findViewById(R.id.ll_body).findViewById(4000).performClick();
		Intent zoom = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
		assertTrue(zoom.getStringExtra(ZoomImageActivity.IMAGE_INTENT_KEY).endsWith("/blue.png"));
	}

	@Test
	public void pictureThatFailsToDownloadLeavesNoFileBehind() throws Exception {
		MainActivity activity = Host.launchSynced();
		AtomicInteger calls = new AtomicInteger();
		// Where the About page fetches its picture, a network that fails
		MainActivity.UPLOADS = Host.serve(null, calls);
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_about).performClick();
		assertTrue(Host.runUntil(() -> calls.get() > 0, 5000));
		// Extra time for any half-written file to be cleaned up before checking.
		Host.run(1000);
		assertFalse(new File(MainActivity.STORAGE_PATH + "blue.png").exists());
	}

	private static MainActivity openAbout() {
		MainActivity activity = Host.launchSynced();
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_about).performClick();
		Host.run(200);
		return activity;
	}
}
