/*
 * Hosts the timecard screen as two pages, the current session and the history, in a ViewPager
 * whose adapter holds prebuilt fragment instances, with a FragmentTabHost above it. A tab change
 * moves the pager and a page change selects the tab, so both stay on the same index (0 Current, 1
 * History). The options menu sends a backup email, or clears all history through HistoryManager
 * after a yes/no dialog.
 */
package com.solbemex.fleetpro.common.timecard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseFragment;

import java.util.ArrayList;

public class TimecardMainFragment extends BaseFragment {
	static final String CURRENT = "Current";
	static final String HISTORY = "History";
	FragmentTabHost tabHost;
	ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.timecardmain, container, false);
		pager = (ViewPager) findViewById(R.id.pager);
		// The order of this list fixes the page indexes: the start page at 0 and history at 1. The
		// tab listener below maps tab ids to these indexes.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new TimecardStartFragment());
		fragments.add(new TimecardHistoryFragment());
		// Uses the child fragment manager because these pages are nested inside this fragment.
		pager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));

		// 获取 fragmentTabHost 标签
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// 进行 fragmentTabHost 标签绑定
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.pager);
		// Tabs are added in the same order as the pager pages, so tab index and page index match.
		tabHost.addTab(tabHost.newTabSpec(CURRENT).setIndicator(CURRENT, getResources().getDrawable(R.drawable.current_icon)), TimecardStartFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(HISTORY).setIndicator(HISTORY, getResources().getDrawable(R.drawable.history_icon)), TimecardHistoryFragment.class, null);

		// keep the pager and the tabs in sync
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Maps a tab id to its page index; any other id leaves the pager unchanged.
				if (CURRENT.equals(tabId))
					pager.setCurrentItem(0);
				else if (HISTORY.equals(tabId))
					pager.setCurrentItem(1);
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {

				// Selecting the tab fires onTabChanged, which sets the pager to the index it
				// already shows, so the two listeners settle after one round.
				if (tabHost != null)
					tabHost.setCurrentTab(index);
			}

		});

		// Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
		FlurryLog.addLog("VIEW_TIMELOG_HOME");
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.timecard, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Only the backup item marks the selection as handled; the clear branch returns false
		// after opening the dialog.
		if (item.getItemId() == R.id.backup) {
			EmailManager.getInstance().sendMail(getActivity());
			ret = true;
		} else if (item.getItemId() == R.id.clear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure to clear all history?");

			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// History is cleared only on "Yes"; "No" has no listener and just dismisses
					// the dialog.
					HistoryManager.getInstance().clear();
					FlurryLog.addLog("ACTION_TIMELOG_CLEAR_HISTORY");
				}
			};
			builder.setPositiveButton("Yes", yes);
			builder.setNegativeButton("No", null);
			builder.show();
		}
		return ret;

	}

	/**
	 * Serves the fragments built in onCreateView by position, so each page is one fixed instance.
	 */
	class MyFragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		private ArrayList<Fragment> listFragments;

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> al) {
			super(fm);
			listFragments = al;
		}

		@Override
		public int getCount() {
			return listFragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return listFragments.get(arg0);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Page " + (position + 1);
		}
	}
}
