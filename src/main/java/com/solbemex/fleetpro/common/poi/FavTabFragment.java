/*
 * Favourites tab: inflates favtabview and, once the activity exists, embeds a SitesListFragment in
 * fav_sites_list with the boolean argument FLAG_FAV_KEY set to true.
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

public class FavTabFragment extends Fragment {

	private SitesListFragment sitesListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try {
			// A null container means there is nothing to attach to, so no view is inflated.
			if (container == null) {
				return null;
			}
			rootView = inflater.inflate(R.layout.favtabview, container, false);
		} catch (Exception ex) {
			Log.e("Fav", "Exception occurred: " + ex.toString());
			// Inflation errors are logged, then rethrown unchecked.
			throw new RuntimeException(ex);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = this.getChildFragmentManager();
		// Create new instances for our fragments
		sitesListFragment = new SitesListFragment();
		Bundle bundle = new Bundle();
		// ListTabFragment attaches the same list class without this argument.
		bundle.putBoolean("FLAG_FAV_KEY", true);
		sitesListFragment.setArguments(bundle);
		// The child fragment manager keeps the list inside this fragment. replace swaps out any
		// list left from an earlier call.
		fm.beginTransaction().replace(R.id.fav_sites_list, sitesListFragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
