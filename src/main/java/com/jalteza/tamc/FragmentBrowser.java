/*
 * Builds a new WebView each time its view is created, and loads url when it is set; url and title
 * must be assigned before the fragment is shown. The header changes to the back arrow when the
 * view is created and returns to the menu icon on detach.
 */
package com.jalteza.tamc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app, its title in the header with a back arrow. Links followed on
 * the page open here too.
 */
public class FragmentBrowser extends FragmentMeta {

	public String url;
	public String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity.tvHeadTitle.setText(title);
		activity.setHeadBack();

		WebView webView = new WebView(activity);
		// With a WebViewClient set, links load in this WebView instead of an outside browser
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}
		v = webView;
		return v;
	}

	@Override
	public void onDetach() {
		activity.setHeadMenu();
		super.onDetach();
	}
}
