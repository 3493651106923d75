/*
 * Pages through deal URLs passed in the launching intent, one BrowserFragment per URL, starting at
 * a requested index. The URL array sets both the page count and each page's content. A missing or
 * empty array closes the activity at once, and an out-of-range start index falls back to the first
 * page.
 */
package com.solbemex.fleetpro.common.poi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;
import com.solbemex.fleetpro.common.util.Util;

public class SiteDealPagerActivity extends BaseFragmentActivity {

	/**
	 * index of the deal shown first
	 */
	public static final String KEY_DEAL_DETAIL_INDEX = "KEY_DEAL_DETAIL_INDEX";
	/**
	 * array of deal URLs
	 */
	public static final String KEY_DEAL_DETAIL_URLS = "KEY_DEAL_DETAIL_URLS";
	
	private String[] toVisit;
	private ViewPager pager;
	private FragmentStatePagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sitedeal_main);
		setTitle(R.string.actionbar_title);
		Util.setUpActionBar(this);
		pager = (ViewPager)findViewById(R.id.sitedeal_pager);
		int index = 0;
		Bundle extras = getIntent().getExtras();

		// With no extras at all, toVisit stays null, the adapter reports zero pages and the
		// activity stays open with an empty pager.
		if (extras!=null) {
			toVisit = extras.getStringArray(KEY_DEAL_DETAIL_URLS);
			if (toVisit == null || toVisit.length == 0) {
				finish();
				return;
			}
			FlurryLog.addLog("VIEW_POI_DEAL", "DEAL_SIZE", toVisit.length + "");
			index = extras.getInt(KEY_DEAL_DETAIL_INDEX);
			// For example, index 5 with three URLs opens page 0.
			if (index < 0 || index >= toVisit.length) {
				index = 0;
			}
		}
		
		// Pages are built on demand from toVisit; the state adapter may discard fragments of
		// distant pages and keep only their saved state.
		adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()){

			@Override
			public int getCount() {
				return toVisit != null ? toVisit.length : 0;
			}

			@Override
			public Fragment getItem(int position) {
				return BrowserFragment.newInstance(toVisit[position]);
			}
			
		};

		
		pager.setAdapter(adapter);
		// Keeps up to two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);
		pager.setCurrentItem(index);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		}
		return ret;
	}

}
