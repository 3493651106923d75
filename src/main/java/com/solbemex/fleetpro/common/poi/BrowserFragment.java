package com.solbemex.fleetpro.common.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solbemex.fleetpro.common.type.BaseFragment;

/**
 * Fragment that shows one web page in a WebView. The URL is kept in the arguments, so a fragment
 * re-created by the framework loads the same page.
 */
public class BrowserFragment extends BaseFragment {
	private static final String KEY_URL = "KEY_URL";

	public static BrowserFragment newInstance(String url) {
		BrowserFragment fragment = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		rootView = webView;

		String url = getArguments() != null ? getArguments().getString(KEY_URL) : null;
		if (url != null) {
			webView.loadUrl(url);
		}

		return rootView;
	}
}
