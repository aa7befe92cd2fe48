package com.jalteza.tamc;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchOpensResultThenDetail() {
		MainActivity activity = Host.launch().get();
		activity.ivHeadSearch.performClick();
		((EditText) activity.findViewById(R.id.et_search)).setText("mystery");
		activity.findViewById(R.id.btn_search).performClick();
		View body = activity.findViewById(R.id.ll_body);
		assertTrue(Host.runUntil(() -> Host.find(body, "बंद दरवाजा") != null, 10000));
	}
}
