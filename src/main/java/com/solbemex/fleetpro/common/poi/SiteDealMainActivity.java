/*
 * Shows the map, list and favorites views of sites in one activity by swapping fragments by tag
 * inside a single content container. onCreate restores the last shown tag from saved state and
 * wires the three buttons to one shared click listener. That listener reads each button's String
 * view tag and passes it to showContent, which hides the current fragment and then shows or adds
 * the requested one, reusing any fragment the manager already holds under that tag. Favorites are
 * refused with a dialog while the favorite provider reports no sites. A location check runs on
 * every create and offers to open location settings when no enabled provider is found.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.utility.ContextHelper;
import com.solbemex.fleetpro.common.type.BaseFragmentActivity;
import com.solbemex.fleetpro.common.util.Util;

public class SiteDealMainActivity extends BaseFragmentActivity implements DialogInterface.OnCancelListener{

	private static final String STATE_FRAGMENT_TAG= "state:fragment_tag";
	/**
	 * Tag of the fragment now on screen, so the next showContent call knows what to hide; it
	 * starts at the map tag and is replaced by saved state in onCreate or by showContent on a
	 * recognized tag.
	 */
	private String currentContentFragmentTag = MAP_FRAGMENT_TAG;

	private static final String MAP_FRAGMENT_TAG="MAP_FRAGMENT_TAG";
	private static final String LIST_FRAGMENT_TAG="LIST_FRAGMENT_TAG";
	private static final String FAV_FRAGMENT_TAG="FAV_FRAGMENT_TAG";

	/**
	 * Set true by onRestoreInstanceState and false by onSaveInstanceState; onResume finishes the
	 * activity while it is true.
	 */
	private boolean isSysKilled=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sitesdeals_main);
		setTitle(R.string.actionbar_title);
		Util.setUpActionBar(this);
		ContextHelper.getInstance().setContext(getApplicationContext());

		checkGpsSetting();
		
		if(savedInstanceState!=null){
			// A bundle without this key yields null, and showContent then hides nothing and
			// returns without showing anything, since null matches no tag.
			currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
		}
		
		Button map = (Button)findViewById(R.id.map);
		Button list = (Button)findViewById(R.id.list);
		Button fav = (Button)findViewById(R.id.favorite);
		
		// All three buttons share one listener, which tells them apart only by the String tag set
		// on each view.
		if (map!=null)map.setOnClickListener(menuListenter);
		if (list!=null)list.setOnClickListener(menuListenter);
		if (fav!=null)fav.setOnClickListener(menuListenter);

		showContent(currentContentFragmentTag);
	}

	/**
	 * check GPS settings
	 */
	private void checkGpsSetting() {
		Criteria criteria = new Criteria();
		// getBestProvider is asked with enabledOnly true, so it returns null when no provider
		// meeting this coarse criterion is enabled, and that null counts as disabled below.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = null;
		LocationManager lm = null;
		{
			lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				provider = lm.getBestProvider(criteria, true);
			}
		}
		boolean gpsEnable = false;
		if (provider != null) {
			gpsEnable = lm.isProviderEnabled(provider);
		}
		if (!gpsEnable) {
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.launchGpsSetting(SiteDealMainActivity.this);
				}
			};

			// The positive button only launches location settings through Util; the activity
			// carries on with whichever fragment it shows either way.
			new AlertDialog.Builder(this).setTitle(R.string.enable_gps_title)
			.setMessage(R.string.enable_gps)
			.setPositiveButton(R.string.ok, handler)
			.show();
		}
	}

	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the tag lets a recreated activity reopen on the same view.
		outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
		isSysKilled=false;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		isSysKilled=true;
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
    protected void onResume() {
		// Runs before super.onResume, so an instance restored through onRestoreInstanceState
		// closes as soon as it resumes.
		if(isSysKilled) finish();
        super.onResume();
    }

	private View.OnClickListener menuListenter = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Views without a String tag are ignored.
			if (v.getTag()!=null && v.getTag() instanceof String){
				String tag = (String)v.getTag();
				showContent(tag);
				// The soft keyboard is hidden when moving to map or favorites but left alone for
				// the list.
				if(!tag.equals(LIST_FRAGMENT_TAG)) Util.hideKeySoftInput(SiteDealMainActivity.this);
			}
		}		
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sitesdeals, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}else if(id == android.R.id.home){
			finish();
			return true;
		}
		
		return false;
	}

	private void showContent(String contentTag){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		// The hide is only queued; on the early returns below the transaction is never committed,
		// so the current fragment stays visible. Tapping the current tab queues a hide and a show
		// of the same fragment, leaving it visible.
		if (currentContentFragmentTag != null){
			Fragment currentFragment = fm.findFragmentByTag(currentContentFragmentTag);
			if (currentFragment !=null) tr.hide(currentFragment);
		}
		
		Fragment f = null;
		if(MAP_FRAGMENT_TAG.equals(contentTag)){
			currentContentFragmentTag = MAP_FRAGMENT_TAG;
			f = fm.findFragmentByTag(currentContentFragmentTag);
			if (f == null){
				f = new MapTabFragment();
			}
			FlurryLog.addLog("VIEW_POI_MAP");
		}else if (LIST_FRAGMENT_TAG.equals(contentTag)){
			currentContentFragmentTag = LIST_FRAGMENT_TAG;
			f = fm.findFragmentByTag(currentContentFragmentTag);
			if (f == null){
				f = new ListTabFragment();
			}
			FlurryLog.addLog("VIEW_POI_LIST");
		}else if(FAV_FRAGMENT_TAG.equals(contentTag)){
			// With no favorite sites the dialog is shown and the method returns before commit, so
			// currentContentFragmentTag keeps its old value.
			if (ProviderFactory.getFavoriteSiteProvider().getSiteCount()==0){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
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
				return;
			}else{
				currentContentFragmentTag = FAV_FRAGMENT_TAG;
				f = fm.findFragmentByTag(currentContentFragmentTag);
				if (f == null){
					f = new FavTabFragment();
				}
			FlurryLog.addLog("VIEW_POI_FAVORITE");
			}
		}else{
			return;
		}
		// A fragment found by tag was added earlier and only hidden, so it is shown again. A new
		// fragment is added under the tag so findFragmentByTag finds it next time. Example: map to
		// list hides map and adds a new list fragment; list back to map hides list and shows the
		// existing map fragment.
		if (f.isAdded()){
			tr.show(f);
		}else{
			tr.add(R.id.content, f, currentContentFragmentTag);
		}
		tr.commit();
		// Runs the commit at once, so a following showContent sees the added fragment through
		// findFragmentByTag.
		getSupportFragmentManager().executePendingTransactions();
	}

}
