/*
 * List tab: inflates list_tab_view and, once the activity exists, fills its two containers with a
 * fresh SearchFragment (fragment10) and SitesListFragment (fragment30) through the child fragment
 * manager.
 */
package com.solbemex.fleetpro.common.poi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbemex.fleetpro.common.R;

public class ListTabFragment extends Fragment {

	private SearchFragment searchFragment;
	private SitesListFragment sitesListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try {
			// A null container means there is nothing to attach to, so no view is inflated.
			if (container == null) {
				return null;
			}
			rootView = inflater.inflate(R.layout.list_tab_view, container, false);
		} catch (Exception ex) {
			// The failure is logged under the "List" tag and rethrown unchecked.
			Log.e("List", "Exception occurred: " + ex.toString());
			throw new RuntimeException(ex);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = this.getChildFragmentManager();
		// Create new instances for our fragments
		searchFragment = new SearchFragment();
		sitesListFragment = new SitesListFragment();
	
		// Each replace is committed as its own transaction. Both run against the child fragment
		// manager, so the nested fragments live inside this tab.
		fm.beginTransaction().replace(R.id.fragment10, searchFragment).commit();
		fm.beginTransaction().replace(R.id.fragment30, sitesListFragment).commit();
	}

}
