/*
 * Hosts the map, list and favorites views as pages of a ViewPager inside a fragment, with three
 * optional buttons that jump pages through switchTo. A new set of three child fragments is created
 * on each onCreateView and handed to an adapter bound to this fragment's child fragment manager.
 * switchTo ignores indexes outside 0 to 2 and, instead of moving to favorites, shows a dialog
 * while the favorite provider reports no sites.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class SitedealMainFragment extends BaseFragment{

	private ViewPager pager;
	private FragmentPagerAdapter adapter;
	/**
	 * These indexes must match the order in which fragments are added to the list in onCreateView.
	 */
	private static final int INDEX_MAP=0;
	private static final int INDEX_LIST=1;
	private static final int INDEX_FAV=2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sitedeal_fragment, container, false);
		pager = (ViewPager)findViewById(R.id.pager10);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new MapTabFragment());
		fragments.add(new ListTabFragment());
		fragments.add(new FavTabFragment());
		adapter = new SiteDealFragmentAdapter(fragments);
		pager.setAdapter(adapter);
		// Keeps one page on each side alive, so moving between neighbouring tabs does not rebuild
		// their views.
		pager.setOffscreenPageLimit(1);
		pager.setCurrentItem(INDEX_MAP);

		// Any exception while wiring the buttons is printed, and the view is still returned with
		// the pager set up.
		try {
			if(rootView.findViewById(R.id.map10)!=null)
			rootView.findViewById(R.id.map10).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTo(INDEX_MAP);
					FlurryLog.addLog("VIEW_POI_MAP");
				}
			});
			if(rootView.findViewById(R.id.list10)!=null)
			rootView.findViewById(R.id.list10).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTo(INDEX_LIST);
					FlurryLog.addLog("VIEW_POI_LIST");
				}
			});
			if(rootView.findViewById(R.id.favorite10)!=null)
			rootView.findViewById(R.id.favorite10).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTo(INDEX_FAV);
					// The favorites event is logged even when switchTo blocks the move with the
					// empty-favorites dialog.
					FlurryLog.addLog("VIEW_POI_FAVORITE");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
		
	}

	/**
	 * 0 Map
	 * 1 List
	 * 2 Fav
	 * @param index
	 */
	public void switchTo(int index){
		if (index<0 || index >2) return;
		// The dialog cannot be cancelled and its button does nothing beyond dismissing it; the
		// pager stays on its current page.
		if(index==INDEX_FAV && ProviderFactory.getFavoriteSiteProvider().getSiteCount()==0){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			// set dialog message
			alertDialogBuilder
				.setMessage(getResources().getString(R.string.NoFavText_New))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
					}
				});

				// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
		}else{
			if (pager!=null){
				pager.setCurrentItem(index);		
			}
		}
	}	
	
	class SiteDealFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

		ArrayList<Fragment> fragments;
		public SiteDealFragmentAdapter(ArrayList<Fragment> frags) {
			// Using the child fragment manager makes the pages belong to this fragment rather than
			// to the activity.
			super(getChildFragmentManager());
			fragments = frags;
		}

		@Override
		public int getCount() {
			return fragments!=null?fragments.size():0;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside the list return null.
			return (fragments!=null)?(position>=0 && position < fragments.size())?fragments.get(position):null:null;
		}
		
		@Override
		public int getIconResId(int index) {
			// Every page uses the same dots icon for the pager indicator.
			return R.drawable.dots_indicator;
		}

	}
}
