/*
 * Hosts three browser pages (terms, FAQ and support), each in its own fragment inside R.id.content
 * and tagged by one of the STATE_*_TAG constants. onCreate picks the page from the launch extra,
 * lets saved state override it, and calls showContent to hide the current fragment and show or add
 * the requested one. onSaveInstanceState stores the tag so the same page returns after recreation.
 */
package com.solbemex.unmclocator.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.solbemex.fleetpro.common.poi.BrowserFragment;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.unmclocator.R;

public class GeneralSettingsActivity extends BaseFragmentActivity implements DialogInterface.OnCancelListener {

	/**
	 * Bundle key under which the visible page's tag survives recreation; it is separate from the
	 * intent extra key.
	 */
	private static final String STATE_FRAGMENT_TAG = "state:fragment_tag";

	public final static String KEY_GENERAL_SETTINING_TAG = "KEY_GENERAL_SETTINING_TAG";
	public final static String STATE_TC_TAG = "state:fragment_tc_tag";
	public final static String STATE_FAQ_TAG = "state:fragment_faq_tag";
	public final static String STATE_SUPPORT_TAG = "state:fragment_support_tag";

	public final static String TC_URL = "http://www.station-finder.example/unmc_toc.html";
	public final static String FAQ_URL = "http://www.station-finder.example/unmc_faq.html";
	public final static String SUPPORT_URL = "http://www.station-finder.example/unmc_support.html";

	/**
	 * Tag of the page currently shown, which showContent uses to find the fragment to hide; it
	 * starts at the terms tag, so a launch without the extra opens the terms page.
	 */
	private String currentContentFragmentTag = STATE_TC_TAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_settings);
		setTitle(R.string.actionbar_title);
		Util.setUpActionBar(this);

		Bundle arg = getIntent().getExtras();
		if (arg != null && arg.getString(KEY_GENERAL_SETTINING_TAG) != null) {
			currentContentFragmentTag = arg.getString(KEY_GENERAL_SETTINING_TAG);
		}
		// Read after the extra so that a restored page wins over the launch choice; a bundle
		// without the key yields null, which showContent ignores.
		if (savedInstanceState != null) {
			currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
		}
		showContent(currentContentFragmentTag);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * A tag equal to the current one, as on every onCreate call, hides and then shows the same
	 * fragment in one transaction, leaving it visible. An unknown or null tag returns before
	 * commit, so nothing changes.
	 */
	private void showContent(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		// hide the old fragment
		if (currentContentFragmentTag != null) {
			Fragment currFrag = fm.findFragmentByTag(currentContentFragmentTag);
			if (currFrag != null) {
				tr.hide(currFrag);
			}
		}
		Fragment fragment;
		if (STATE_TC_TAG.equals(tag)) {
			tag = STATE_TC_TAG;
			Fragment prevFrag = fm.findFragmentByTag(STATE_TC_TAG);
			if (prevFrag != null) {
				fragment = prevFrag;
			} else {
				fragment = BrowserFragment.newInstance(TC_URL);
			}
		} else if (STATE_FAQ_TAG.equals(tag)) {
			tag = STATE_FAQ_TAG;
			Fragment prevFrag = fm.findFragmentByTag(STATE_FAQ_TAG);
			if (prevFrag != null) {
				fragment = prevFrag;
			} else {
				fragment = BrowserFragment.newInstance(FAQ_URL);
			}
		} else if (STATE_SUPPORT_TAG.equals(tag)) {
			tag = STATE_SUPPORT_TAG;

			Fragment prevFrag = fm.findFragmentByTag(STATE_SUPPORT_TAG);
			if (prevFrag != null) {
				fragment = prevFrag;
			} else {
				fragment = BrowserFragment.newInstance(SUPPORT_URL);
			}
		} else {
			return;
		}
		// Adding an already added fragment a second time would throw, so a fragment found by tag
		// is only shown.
		if (fragment.isAdded()) {
			tr.show(fragment);
		} else {
			tr.add(R.id.content, fragment, tag);
		}
		tr.commit();

		currentContentFragmentTag = tag;
		// Runs the commit now so that the next findFragmentByTag call sees the fragment just
		// added.
		getSupportFragmentManager().executePendingTransactions();
	}

}
