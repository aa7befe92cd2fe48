/*
 * Checks the header search: text typed into et_search and btn_search fill ll_body with results,
 * and a result row opens FragmentSectionsSelectedDetail in ll_down. An empty result must show "No
 * Items Found" and set searchFlag to 2. A failing search endpoint must be asked again after a
 * pause until the user backs out. The search helpers click ivHeadSearch first, so they need an
 * activity that is already launched.
 */
package com.jalteza.tamc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.jalteza.tamc.sections.FragmentSectionsSelectedDetail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchOpensResultThenDetail() {
		MainActivity activity = search("mystery");
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "बंद दरवाजा") != null, 10000));

		// The result row (title's row) opens the online detail over the screen
		((View) Host.find(body, "बंद दरवाजा").getParent().getParent()).performClick();
		View down = activity.findViewById(R.id.ll_down);
		assertTrue(Host.runUntil(() -> Host.find(down, "बंद दरवाजा") != null, 10000));
		Fragment detail = activity.fragMgr.findFragmentById(R.id.ll_down);
		assertTrue(detail instanceof FragmentSectionsSelectedDetail);
		// Both the type and the tag are checked, so the detail must be added under
		// SCREEN_SECTION_ITEM_DETAILS.
		assertEquals(MainActivity.SCREEN_SECTION_ITEM_DETAILS, detail.getTag());
		assertEquals(View.VISIBLE, activity.flDown.getVisibility());
	}

	@Test
	public void searchWithoutResultSaysNoItemsFound() {
		MainActivity activity = search("zzz");
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "No Items Found") != null, 10000));
		// A search without results must leave searchFlag at 2 and show the query in quotes in the
		// header.
		assertEquals(2, activity.searchFlag);
		assertEquals("Search Results - 'zzz'", activity.tvHeadTitle.getText().toString());

		// Back returns to the first list with its own header
		activity.onBackPressed();
		Host.run(200);
		ListsTest.assertHeader(activity, "अभिजात");
	}

	@Test
	public void failingSearchIsAskedAgainAfterAPauseUntilLeft() throws Exception {
		MainActivity activity = Host.launch().get();
		AtomicInteger calls = new AtomicInteger();
		// The search URL is a static field. It is pointed at Host.serve's endpoint, and calls is
		// the counter that the later assertion reads.
		MainActivity.API_STREAMS_SEARCH = Host.serve(null, calls) + "/api/streams/search";
		search(activity, "mystery");
		// Backing out through onBackPressed must end the retries and bring back the first list's
		// header.
		Host.assertAskedAgainAfterAPauseUntilLeft(activity::onBackPressed, calls);
		ListsTest.assertHeader(activity, "अभिजात");
	}

	private MainActivity search(String text) {
		return search(Host.launch().get(), text);
	}

	private MainActivity search(MainActivity activity, String text) {
		activity.ivHeadSearch.performClick();
		((EditText) activity.findViewById(R.id.et_search)).setText(text);
		activity.findViewById(R.id.btn_search).performClick();
		return activity;
	}
}
