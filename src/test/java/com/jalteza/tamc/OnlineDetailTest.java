/*
 * Tests for the online detail opened by tapping a list row. They cover the picture pager with zoom
 * and share, media playback, the hand-off to the download screen and its saved record, location
 * rows, and how stored VIDEO records and failing servers are handled. Most tests pick a list by
 * FILTER and open a row with openDetail, which waits until the detail fragment, found by its tag,
 * shows the row's title. Endpoints are redirected per test by assigning the static URLs in
 * MainActivity to servers from Host.serve.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import com.jalteza.tamc.sections.FragmentSectionDownloads;
import com.jalteza.tamc.sections.FragmentSectionPlayer;
import com.jalteza.tamc.sections.FragmentSectionsSelected;
import com.jalteza.tamc.sections.FragmentSectionsSelectedDetail;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The online item detail (FragmentSectionsSelectedDetail) opened by tapping a category row.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineDetailTest {

	/**
	 * The media URLs the player is expected to receive for the video and audio attachments.
	 */
	static final String MP4 = "http://127.0.0.1:8089/media/clip.mp4";
	static final String MP3 = "http://127.0.0.1:8089/media/tune.mp3";

	@Test
	public void detailPicturePagerZoomAndShare() {
		MainActivity activity = Host.launch("FILTER=5").get();
		FragmentSectionsSelectedDetail detail = openDetail(activity, "जादूचा बगीचा");
		ViewGroup pictures = (ViewGroup) detail.getView().findViewById(4000).getParent();
		View picture = pictures.getChildAt(0), prev = pictures.getChildAt(1), next = pictures.getChildAt(2);

		// Waits until the picture takes clicks before tapping it.
		assertTrue(Host.runUntil(picture::hasOnClickListeners, 10000));
		picture.performClick();
		Intent zoom = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen receives the path of a picture file already on disk.
		assertTrue(new File(zoom.getStringExtra(ZoomImageActivity.IMAGE_INTENT_KEY)).isFile());

		// Three pictures: 0 -> 1 -> 2 (last: next hides) -> 1 (next shows again) -> 0 (prev hides)
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		assertEquals(View.GONE, next.getVisibility());
		prev.performClick();
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, prev.getVisibility());
		prev.performClick();
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		// The fifth child is the share button; it starts a chooser that wraps a SEND intent with
		// the item's title as subject.
		pictures.getChildAt(4).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("जादूचा बगीचा", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void mediaRowPlaysAndDownloadIconReplacesTheDetailWithTheDownloadScreen() {
		MainActivity activity = Host.launch().get();
		FragmentSectionsSelectedDetail detail = openDetail(activity, "पावसाची गोष्ट");
		View audioRow = Host.find(detail.getView(), "कथा ऐका");

		audioRow.performClick();
		// Playback starts once the player prepares, which the shadow media player does for any
		// source.
		assertTrue(Host.runUntil(() -> detail.player.isPlaying(), 5000));
		EasyVideoPlayer embedded = detail.player;
		assertEquals(Uri.parse(MP3), Host.source(embedded));

		// The detail closes with its player; only the download screen plays, DOWNLOAD kept for the mp3
		((ViewGroup) audioRow.getParent()).getChildAt(1).performClick();
		Host.run(500);
		Fragment top = activity.fragMgr.findFragmentById(R.id.ll_body);
		assertTrue(top instanceof FragmentSectionDownloads);
		assertFalse(detail.isAdded());
		assertFalse(embedded.isPlaying());
		// The download screen plays through the static FragmentSectionPlayer.player, not through
		// the detail's player.
		assertTrue(Host.runUntil(() -> FragmentSectionPlayer.player.isPlaying(), 5000));
		assertEquals(Uri.parse(MP3), Host.source(FragmentSectionPlayer.player));
		Button download = top.getView().findViewById(R.id.btn_Download);
		assertTrue(download.isShown());
		download.performClick();
		// The finished record: VIDEO type, stream 1, item 101, 100 percent.
		HashMap<String, String> saved = Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO,
				MainActivity.DB_COL_EXTRA_2, "1", MainActivity.DB_COL_EXTRA_3, "101", MainActivity.DB_COL_EXTRA_1, "100");
		// Done means one such record whose path ends in _video.encryp, and a player switched to a
		// local file.
		assertTrue(Host.runUntil(() -> activity.dbC.retrieveRecords(saved).size() == 1
				&& activity.dbC.retrieveRecords(saved).get(0).get(MainActivity.DB_COL_EXTRA_5).endsWith("_video.encryp")
				&& "file".equals(Host.source(FragmentSectionPlayer.player).getScheme()), 10000));
		// The stored encrypted file must not be empty.
		assertTrue(new File(activity.dbC.retrieveRecords(saved).get(0).get(MainActivity.DB_COL_EXTRA_5)).length() > 0);

		// Back returns to the list, with the list's header
		activity.onBackPressed();
		Host.run(300);
		// Back leaves the download screen and goes straight to the list.
		assertTrue(activity.fragMgr.findFragmentById(R.id.ll_body) instanceof FragmentSectionsSelected);
		assertTrue(Host.find(activity.findViewById(R.id.ll_body), "संध्याकाळ") != null);
		ListsTest.assertHeader(activity, "अभिजात");
		// The closed detail leaves no step behind: the next Back leaves the first list
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowWithoutAttachmentsStaysAndSinglePictureHasNoArrows() {
		MainActivity activity = Host.launch("FILTER=4").get();
		View body = activity.findViewById(R.id.ll_body);
		// The row's click target is the title's grandparent.
		assertTrue(Host.runUntil(() -> Host.find(body, "आठवणींचा पाऊस") != null, 15000));
		((View) Host.find(body, "आठवणींचा पाऊस").getParent().getParent()).performClick();
		Host.run(500);
		assertNull(activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS));

		FragmentSectionsSelectedDetail detail = openDetail(activity, "प्रवासातील अनुभव");
		ViewGroup pictures = (ViewGroup) detail.getView().findViewById(4000).getParent();
		// With a single picture, both arrows stay hidden.
		assertEquals(View.GONE, pictures.getChildAt(1).getVisibility());
		assertEquals(View.GONE, pictures.getChildAt(2).getVisibility());

		((View) Host.find(detail.getView(), "मुंबई").getParent()).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The location row opens a VIEW intent whose data is MAPS_PREFIX followed by
		// latitude,longitude.
		assertEquals(MainActivity.MAPS_PREFIX + "19.07,72.88", map.getDataString());
	}

	@Test
	public void downloadedRowWhoseFileIsGoneStreamsAndForgetsTheDownload() {
		MainActivity activity = Host.launch("FILTER=5").get();
		// Matches the attachment by type, stream, item, index and URL, leaving out progress and
		// path, so any record for it is found.
		HashMap<String, String> video = Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO,
				MainActivity.DB_COL_EXTRA_2, "1", MainActivity.DB_COL_EXTRA_3, "103", MainActivity.DB_COL_EXTRA_4, "0", MainActivity.DB_COL_URL, MP4);
		HashMap<String, String> downloaded = new HashMap<String, String>(video);
		downloaded.put(MainActivity.DB_COL_EXTRA_1, "100");
		// Marked finished, but the path names a file that does not exist.
		downloaded.put(MainActivity.DB_COL_EXTRA_5, MainActivity.STORAGE_PATH + "gone.encryp");
		activity.dbC.insertRecord(downloaded);

		FragmentSectionsSelectedDetail detail = openDetail(activity, "जादूचा बगीचा");
		Host.find(detail.getView(), "▶ चित्रफीत").performClick();
		assertTrue(Host.runUntil(() -> detail.player.isPlaying(), 5000));
		assertEquals(Uri.parse(MP4), Host.source(detail.player));
		// Streaming from the URL also deleted that record.
		assertTrue(activity.dbC.retrieveRecords(video).isEmpty());
	}

	@Test
	public void rowWhoseRecordHoldsTheTextNullStreams() {
		MainActivity activity = Host.launch("FILTER=5").get();
		// Same attachment, but the progress column holds the text null; the row must still stream
		// from the URL.
		activity.dbC.insertRecord(Host.match(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO, MainActivity.DB_COL_EXTRA_1, "null",
				MainActivity.DB_COL_EXTRA_2, "1", MainActivity.DB_COL_EXTRA_3, "103", MainActivity.DB_COL_EXTRA_4, "0", MainActivity.DB_COL_URL, MP4));

		FragmentSectionsSelectedDetail detail = openDetail(activity, "जादूचा बगीचा");
		Host.find(detail.getView(), "▶ चित्रफीत").performClick();
		assertTrue(Host.runUntil(() -> detail.player.isPlaying(), 5000));
		assertEquals(Uri.parse(MP4), Host.source(detail.player));
	}

	@Test
	public void unreachableServerIsAskedAgainAfterAPauseOnlyWhileTheDetailShows() throws Exception {
		MainActivity activity = Host.launch("FILTER=5").get();
		View body = activity.findViewById(R.id.ll_body);
		// The list first loads from the usual endpoint; only then is the detail's endpoint
		// redirected.
		assertTrue(Host.runUntil(() -> Host.find(body, "जादूचा बगीचा") != null, 15000));
		AtomicInteger calls = new AtomicInteger();
		// A server that drops every connection makes each detail request fail.
		MainActivity.API_STREAMS_VECTOR = Host.serve(null, calls) + "/api/streams/vector";
		((View) Host.find(body, "जादूचा बगीचा").getParent().getParent()).performClick();
		// Back is the leave step; afterwards the detail must be gone and no retries may follow.
		Host.assertAskedAgainAfterAPauseUntilLeft(activity::onBackPressed, calls);
		assertNull(activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS));
	}

	@Test
	public void pictureThatFailsToDownloadShowsTheIcon() throws Exception {
		MainActivity activity = Host.launch("FILTER=5").get();
		// The picture URL points at a server that answers nothing, so the picture download fails.
		String picture = Host.serve(null, new AtomicInteger()) + "/uploads/red.png";
		String item = "{\"title\":\"जादूचा बगीचा\",\"subtitle\":\"\",\"content\":\"\",\"extra1\":\"\",\"extra2\":\"\",\"extra3\":\"\","
				+ "\"extra4\":\"\",\"extra5\":\"\",\"extra10\":\"\",\"timestampPublish\":1700200000000}";
		// The endpoint answers with item 103 alone, whose only picture is that failing URL, and
		// with every other list empty.
		MainActivity.API_STREAMS_VECTOR = Host.serve("{\"result\":\"success\",\"value\":[{\"idItem\":\"103\",\"idStream\":\"1\",\"result\":{\"items\":"
				+ item + ",\"pictures\":[{\"pathProcessed\":\"" + picture + "\"}],\"urls\":[],\"attachments\":[],\"locations\":[],\"contacts\":[]}}]}",
				new AtomicInteger()) + "/api/streams/vector";

		ImageView view = (ImageView) openDetail(activity, "जादूचा बगीचा").getView().findViewById(4000);
		// The failed picture falls back to the launcher icon drawable.
		assertTrue(Host.runUntil(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_launcher, 10000));
	}

	/** Taps the list row titled title and waits for its detail to show. */
	private static FragmentSectionsSelectedDetail openDetail(MainActivity activity, String title) {
		View body = activity.findViewById(R.id.ll_body);
		// Rows come from the network, so the wait allows up to 15 s.
		assertTrue(Host.runUntil(() -> Host.find(body, title) != null, 15000));
		((View) Host.find(body, title).getParent().getParent()).performClick();
		// The detail is added asynchronously; waiting for its title shows its data has arrived,
		// not just the fragment.
		assertTrue(Host.runUntil(() -> activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS) != null
				&& Host.find(activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS).getView(), title) != null, 15000));
		return (FragmentSectionsSelectedDetail) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS);
	}

}
