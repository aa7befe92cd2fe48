/*
 * Tests for the lists shown in ll_body. They check which items each list shows and in what order,
 * the row colours, the header, the like toggle stored in the local database, opening a row's
 * detail, and retries against a failing server. Each test launches MainActivity through Host, with
 * extras such as FILTER, and waits with runUntil for rows to appear. Rows, like icons and colours
 * are reached by walking a row's fixed layout from its title text.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalteza.tamc.sections.FragmentSectionsSelectedDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Test
	public void firstScreenListsAbhijatAndSidebarOpensCategory() {
		MainActivity activity = Host.launch().get();
		View body = activity.findViewById(R.id.ll_body);
		// Waits for the last expected title so the whole first list has loaded before its texts
		// are read.
		assertTrue(Host.runUntil(() -> Host.find(body, "भूपाळी") != null, 10000));
		List<String> texts = Host.texts(body);
		assertTrue(texts.containsAll(List.of("पावसाची गोष्ट", "संध्याकाळ", "भूपाळी")));
		// A title from another category must not appear in the first list.
		assertFalse(texts.contains("बंद दरवाजा"));

		// The sidebar is opened before its category entry is tapped, and picking the entry is
		// expected to close it again.
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_rahasya).performClick();
		assertTrue(Host.runUntil(() -> Host.find(body, "बंद दरवाजा") != null, 10000));
		assertNull(Host.find(body, "पावसाची गोष्ट"));
		assertEquals("रहस्य", activity.tvHeadTitle.getText().toString());
		assertEquals(View.GONE, activity.rlSidebarC.getVisibility());
		// The row of a stream's first item is the dark one, and a रहस्य row shows its content
		assertEquals(activity.getResources().getColor(R.color.dark_gray), background(row(body, "बंद दरवाजा")));
		assertTrue(Host.find(body, "जुन्या वाड्यातील बंद दरवाज्यामागे") != null);
	}

	@Test
	public void likeIconInsertsThenDeletesLikeRecord() {
		MainActivity activity = Host.launch().get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "पावसाची गोष्ट") != null, 10000));
		// The icon starts as the not-liked drawable, since the fresh database has no like record.
		ImageView like = likeIcon(body, "पावसाची गोष्ट");
		assertEquals(R.drawable.like, drawableId(like));

		like.performClick();
		// Ids 1 and 101 are this row's stream and item. Each tap inserts or deletes exactly that
		// one LIKE record, and the icon follows.
		assertEquals(1, likes(activity, "1", "101").size());
		assertEquals(R.drawable.liked, drawableId(like));

		like.performClick();
		assertEquals(0, likes(activity, "1", "101").size());
		assertEquals(R.drawable.like, drawableId(like));
	}

	@Test
	public void likedListShowsLikedItemsAndBackShowsThemLiked() {
		MainActivity activity = Host.launch().get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "भूपाळी") != null, 10000));
		likeIcon(body, "पावसाची गोष्ट").performClick();
		// Liked in this order; the liked list must then show them in the same order.
		likeIcon(body, "भूपाळी").performClick();

		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_liked).performClick();
		// Waiting for both a liked title and the list's head shows the liked list, not the earlier
		// one, is on screen.
		assertTrue(Host.runUntil(() -> Host.find(body, "भूपाळी") != null && Host.find(body, "निवडक") != null, 10000));
		List<String> texts = Host.texts(body);
		assertTrue(texts.indexOf("पावसाची गोष्ट") < texts.indexOf("भूपाळी"));
		assertFalse(texts.contains("संध्याकाळ"));
		assertEquals(View.VISIBLE, activity.ivHeadBack.getVisibility());

		// Back returns to the category list, which reads the stored likes
		activity.ivHeadBack.performClick();
		assertTrue(Host.runUntil(() -> Host.find(body, "संध्याकाळ") != null, 10000));
		assertEquals(R.drawable.liked, drawableId(likeIcon(body, "भूपाळी")));
		assertEquals(R.drawable.like, drawableId(likeIcon(body, "संध्याकाळ")));
		assertHeader(activity, "अभिजात");
	}

	@Test
	public void likedListWithoutLikesShowsOnlyItsHead() {
		// FILTER=1 opens the liked list directly; on a fresh database nothing is liked yet.
		MainActivity activity = Host.launch("FILTER=1").get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "निवडक") != null, 10000));
		// An extra second lets any late rows arrive, so a single text proves the list stayed
		// empty.
		Host.run(1000);
		assertEquals(List.of("निवडक"), Host.texts(body));
		assertEquals("निवडक", activity.tvHeadTitle.getText().toString());
	}

	@Test
	public void albumListsReversedPerStreamAndHighlightsId() {
		// FILTER=7 with a searchString opens an album list, and ID names the row to mark.
		MainActivity activity = Host.launch("FILTER=7", "searchString=album1", "ID=301").get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "अंगाई गीत") != null && Host.find(body, "भूपाळी") != null, 10000));
		List<String> texts = Host.texts(body);
		// Streams follow one another, and each stream's items appear in reverse order.
		assertTrue(texts.indexOf("संध्याकाळ") < texts.indexOf("अंगाई गीत"));
		assertTrue(texts.indexOf("अंगाई गीत") < texts.indexOf("भूपाळी"));

		// Each stream's first item (भूपाळी, the ID row, and संध्याकाळ) is dark with white text
		int dark = activity.getResources().getColor(R.color.dark_gray);
		assertEquals(dark, background(row(body, "भूपाळी")));
		assertEquals(dark, background(row(body, "संध्याकाळ")));
		assertEquals(activity.getResources().getColor(R.color.light_gray), background(row(body, "अंगाई गीत")));
		assertEquals(activity.getResources().getColor(R.color.white), Host.find(body, "भूपाळी").getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.light_black), Host.find(body, "अंगाई गीत").getCurrentTextColor());
	}

	@Test
	public void rowWithAttachmentsOpensDetailAndBackReturns() {
		MainActivity activity = Host.launch("FILTER=4").get();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "आठवणींचा पाऊस") != null, 10000));
		assertHeader(activity, "अनुभव");

		// 202 has no attachments: nothing opens
		row(body, "आठवणींचा पाऊस").performClick();
		Host.run(500);
		assertNull(activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS));

		row(body, "प्रवासातील अनुभव").performClick();
		assertTrue(Host.runUntil(() -> Host.find(body, "मुंबई") != null, 10000));
		Fragment detail = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS);
		assertTrue(detail instanceof FragmentSectionsSelectedDetail);
		// The detail is pushed on the back stack, so Back pops it and leaves the list beneath.
		assertEquals(1, activity.fragMgr.getBackStackEntryCount());
		assertEquals(View.VISIBLE, activity.ivHeadBack.getVisibility());

		activity.onBackPressed();
		Host.run(500);
		assertNull(activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS));
		assertEquals(0, activity.fragMgr.getBackStackEntryCount());
		assertTrue(Host.find(body, "आठवणींचा पाऊस") != null);
		assertHeader(activity, "अनुभव");
	}

	/** The header of a category list: its title, the menu and search icons, no back arrow. */
	@Test
	public void likedListAsksAFailingServerAgainAfterAPauseOnTheMainThread() throws Exception {
		// Recording starts before launch, so a crash during startup also counts.
		List<Throwable> crashes = Host.crashes();
		MainActivity activity = Host.launch().get();
		AtomicInteger calls = new AtomicInteger();
		// Pointing the static endpoint at a server that drops every connection makes each request
		// of the liked list fail.
		MainActivity.API_STREAMS_VECTOR = Host.serve(null, calls) + "/api/streams/vector";
		activity.ivHeadMenu.performClick();
		activity.findViewById(R.id.tv_side_liked).performClick();
		// Picking another category from the sidebar, still open, is the leave step; no retries may
		// come after it.
		Host.assertAskedAgainAfterAPauseUntilLeft(() -> activity.findViewById(R.id.tv_side_rahasya).performClick(), calls);
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void thumbnailThatFailsToDownloadLeavesTheAppRunning() throws Exception {
		List<Throwable> crashes = Host.crashes();
		MainActivity activity = Host.launch().get();
		AtomicInteger calls = new AtomicInteger();
		// Thumbnail requests, which this test expects to use UPLOADS, now reach a server that
		// drops every connection.
		MainActivity.UPLOADS = Host.serve(null, calls);
		activity.findViewById(R.id.tv_side_rahasya).performClick();
		View body = activity.findViewById(R.id.ll_body);
		// Waits until the row is shown and at least one thumbnail request has reached the failing
		// server.
		assertTrue(Host.runUntil(() -> Host.find(body, "बंद दरवाजा") != null && calls.get() > 0, 10000));
		Host.run(1000);
		assertTrue(crashes.isEmpty());
	}

	/**
	 * Header of a category list: title set, menu and search shown, back arrow gone.
	 */
	static void assertHeader(MainActivity activity, String title) {
		assertEquals(title, activity.tvHeadTitle.getText().toString());
		assertEquals(View.VISIBLE, activity.ivHeadMenu.getVisibility());
		assertEquals(View.GONE, activity.ivHeadBack.getVisibility());
		assertEquals(View.VISIBLE, activity.ivHeadSearch.getVisibility());
	}

	private static View row(View body, String title) {
		// The title TextView sits two levels under the row view, which takes the clicks and
		// carries the background colour.
		return (View) Host.find(body, title).getParent().getParent();
	}

	private static ImageView likeIcon(View body, String title) {
		// The row's third child holds its buttons, and the second of those is the like icon.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) row(body, title)).getChildAt(2);
		return (ImageView) buttons.getChildAt(1);
	}

	private static int drawableId(ImageView iv) {
		// The resource id the drawable was made from, as recorded by its Robolectric shadow.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	private static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static ArrayList<HashMap<String, String>> likes(MainActivity activity, String idStream, String idItem) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Finds LIKE records by stream and item id, the keys the like icon writes.
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
		map.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, idStream);
		map.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, idItem);
		return activity.dbC.retrieveRecords(map);
	}
}
