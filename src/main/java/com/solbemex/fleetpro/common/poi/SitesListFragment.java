/*
 * Lists either all sites or only favorite sites, chosen by a flag in the fragment arguments, and
 * opens a detail screen for the tapped site. The list is reloaded from the matching provider when
 * the activity is created, on every resume, and whenever a local broadcast announces that site or
 * favorite data was updated. Receivers are registered in onStart and removed in onStop, so
 * broadcasts trigger reloads only while the fragment is started. onCreateView renames layout views
 * to fixed internal ids and keeps its own progress/list visibility toggle.
 */
package com.solbemex.fleetpro.common.poi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;

import java.util.ArrayList;

public class SitesListFragment extends ListFragment {

	/**
	 * These values match the internal ids the support ListFragment looks up when it attaches its
	 * list, so renaming the layout views to them lets setEmptyText find the empty view.
	 */
	final static int INTERNAL_EMPTY_ID = 0x00ff0001;
	final static int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
	final static int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
	private final Handler handler = new Handler();
	public ListView mList;
	private ArrayList<CFNSite> sites;
	private SiteDataUpdateSuccessBroadcastReceiver siteDataUpdateSuccessBroadcastReceiver;
	private FavoriteUpdateBroadcastReceiver siteFavoriteUpdateBroadcastReceiver;
	boolean mListShown;
	View mProgressContainer;
	View mListContainer;
	/**
	 * Read from FLAG_FAV_KEY in onCreateView; stays false when there are no arguments.
	 */
	private Boolean favoriteVersion = false;
	
	public static final String FLAG_FAV_KEY = "FLAG_FAV_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populateTheListView(MobileNowApp.getInstance());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		if (getArguments()!=null)
		favoriteVersion = getArguments().getBoolean(FLAG_FAV_KEY, false);

		View root = inflater.inflate(R.layout.list_fragment_content, container, false);
		root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);


		mProgressContainer = root.findViewById(R.id.progressContainer);
		mProgressContainer.setId(INTERNAL_PROGRESS_CONTAINER_ID);

		mListContainer = root.findViewById(R.id.listContainer);
		mListContainer.setId(INTERNAL_LIST_CONTAINER_ID);

		mList = (ListView)root.findViewById(android.R.id.list);
		// Starts true, so a first setListShown(true) returns early and only a call with false
		// switches to the progress view.
		mListShown=true;
		return root;
	}

	public void setListShown(boolean shown, boolean animate) {
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list container's layout space while progress
			// shows.
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}


	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Each call fetches a fresh list from the provider and replaces the adapter. Since it runs in
	 * onActivityCreated and again in onResume, the first display loads twice.
	 */
	protected void populateTheListView(Context _context) {
		if (favoriteVersion==true) { 
			sites = ProviderFactory.getFavoriteSiteProvider().getSites();
		} else { 
			sites = ProviderFactory.getSiteProvider().getSites();
		}
		setListAdapter(new SiteArrayAdapter(getActivity(),R.layout.site_list_item, sites));
		setEmptyText(getString(R.string.NoSites));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent detailScreenIntent = new Intent(getActivity(), PoiDetailActivity.class);
		// An out-of-range position still starts the detail screen, but without the site extra.
		if (sites!=null && sites.size()>0 && position>=0 && position<sites.size()){
			detailScreenIntent.putExtra("FUELMAN_KEY_POI_DETAIL", sites.get(position));
		}
		startActivity(detailScreenIntent);
	}

	@Override
	public void onStart() {
		super.onStart();

		// New receivers are created on every start, because onStop drops the previous ones.
		siteDataUpdateSuccessBroadcastReceiver = new SiteDataUpdateSuccessBroadcastReceiver();
		siteFavoriteUpdateBroadcastReceiver = new FavoriteUpdateBroadcastReceiver();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		lbm.registerReceiver(siteDataUpdateSuccessBroadcastReceiver, new IntentFilter("com.solbemex.fleetpro.common.sites_update_success"));
		lbm.registerReceiver(siteFavoriteUpdateBroadcastReceiver, new IntentFilter("com.solbemex.fleetpro.common.favorites_update_success"));

	}

	@Override
	public void onStop() {

		// Stops listening for broadcast Intents
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		lbm.unregisterReceiver(siteDataUpdateSuccessBroadcastReceiver);
		lbm.unregisterReceiver(siteFavoriteUpdateBroadcastReceiver);

		// Cleared so the next onStart registers fresh instances.
		siteDataUpdateSuccessBroadcastReceiver = null;
		siteFavoriteUpdateBroadcastReceiver = null;

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		populateTheListView(MobileNowApp.getInstance());
	}

	private class FavoriteUpdateBroadcastReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so the reload runs directly here.
			populateTheListView(MobileNowApp.getInstance());
		}
	}


	private class SiteDataUpdateSuccessBroadcastReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posts the reload to the handler's thread, the thread that constructed this fragment,
			// instead of running it inside onReceive.
			handler.post(new Runnable() {
				public void run() {
					Log.i("++++","*******");
					populateTheListView(MobileNowApp.getInstance());
				}
			});
		}

	}
}
