/*
 * Shows the stored search radius, fuel type and app version, and lets the user change the first
 * two through single-choice dialogs whose Ok button writes the chosen value to SiteDealManager.
 * initListData reads the stored values, turns them into the indices the dialogs open with, wires
 * the row listeners and fills the labels. It runs on view creation, on resume and after each
 * dialog closes, so the screen tracks what is stored. The support, FAQ and terms rows open
 * GeneralSettingsActivity with the tag of the page to show.
 */
package com.solbemex.unmclocator.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.settings.SettingsManager;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.unmclocator.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	public final static String DEFAULT_URL_DOWNLOAD = "http://www.station-finder.example";

    public final static String KEY_LOGOUT_REQUEST="KEY_LOGOUT_REQUEST";

	/**
	 * Positions of the stored radius and fuel type within their value arrays; dialog taps
	 * overwrite them before Ok, and initListData resets them from storage.
	 */
	private int distanceIndex,fuelTypeIndex;
    String[][] items;

	/**
	 * Dialog button work is posted through this handler, so it runs after the click callback
	 * returns, on the thread whose looper the handler was created with.
	 */
	private Handler handler = new Handler();

	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}
	public static SettingsFragment newInstance(FragmentListener fragmentListener){
		SettingsFragment fragment = new SettingsFragment();
		fragment.setFragmentListener(fragmentListener);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings, container, false);

		initListData();
		FlurryLog.addLog("VIEW_SETTING");

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads storage so that values changed while the fragment was away show up; on first
        // display this repeats the work already done in onCreateView.
        initListData();
    }
	private void initListData() {
		// This local items shadows the items field; both lookups use the value arrays, so each
		// index points into the same array that the matching dialog saves from.
		String[] items = getResources().getStringArray(R.array.poi_search_distance_val);

		distanceIndex = SettingsManager.getInstance().getIndexOfValue(items,
                SiteDealManager.getInstance().getSearchRadius());

		items = getResources().getStringArray(R.array.poi_search_fueltype_val);
		fuelTypeIndex = SettingsManager.getInstance().getIndexOfValue(items,
                SiteDealManager.getInstance().getFuelType());

		// support_item gets the same listener twice; each view keeps only the last listener set.
		findViewById(R.id.search_radus_item).setOnClickListener(this);
		findViewById(R.id.fuel_type_item).setOnClickListener(this);
		findViewById(R.id.support_item).setOnClickListener(this);
        findViewById(R.id.app_version_item).setOnClickListener(this);
        findViewById(R.id.support_item).setOnClickListener(this);
        findViewById(R.id.faq_item).setOnClickListener(this);
        findViewById(R.id.term_cd_item).setOnClickListener(this);

		((TextView) findViewById(R.id.search_radus)).setText(SiteDealManager
                .getInstance().getDisplayedSearchRadius());
		((TextView) findViewById(R.id.fuel_type)).setText(SiteDealManager
                .getInstance().getFuelType());
		((TextView) findViewById(R.id.app_version)).setText("V" + this.getString(R.string.MSG_ABOUT_VERSION) + ".3581d7c");
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.search_radus_item) {
			// Labels come from the entries array but the saved value comes from the val array at
			// the same index, so the two arrays must list their items in the same order and count.
			final String[] itemsEntries = getResources().getStringArray(R.array.poi_search_distance_entries);
			final String[] itemsVal = getResources().getStringArray(R.array.poi_search_distance_val);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Search radius (Miles)");
			builder.setSingleChoiceItems(itemsEntries, distanceIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					distanceIndex = which;
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Reads distanceIndex when the posted task runs, so the last tapped
							// item is the one saved.
							SiteDealManager.getInstance().setSearchRadius(itemsVal[distanceIndex]);
							FlurryLog.addLog("ACTION_SETTING_SEARCH_RADIUM", "RADIUS_TYPE", itemsVal[distanceIndex]);
							dialog.dismiss();
							initListData();
						}
					});
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							// Cancel saves nothing, and initListData puts distanceIndex back to
							// the stored radius, discarding any tapped choice.
							initListData();
						}
					});
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else if (id == R.id.fuel_type_item) {
			// Here the stored values double as the dialog labels, so what the user sees is exactly
			// what gets saved.
			final String[] items = getResources().getStringArray(R.array.poi_search_fueltype_val);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Fuel type");
			builder.setSingleChoiceItems(items, fuelTypeIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fuelTypeIndex = which;
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							SiteDealManager.getInstance().setFuelType(items[fuelTypeIndex]);
							// Only the logged value is upper-cased; the stored fuel type keeps the
							// array's casing.
							FlurryLog.addLog("ACTION_SETTING_FUEL_TYPE", "FUEL_TYPE", (items[fuelTypeIndex].toUpperCase()));
							dialog.dismiss();
							initListData();
						}
					});
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							dialog.dismiss();
							initListData();
						}
					});

				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else if (id == R.id.support_item) {
			FlurryLog.addLog("ACTION_SETTING_SUPPORT");
			Intent intent = new Intent(getActivity(), GeneralSettingsActivity.class);
			// The extra must be one of GeneralSettingsActivity's three tag constants, since
			// showContent there ignores any other value.
			intent.putExtra(GeneralSettingsActivity.KEY_GENERAL_SETTINING_TAG, GeneralSettingsActivity.STATE_SUPPORT_TAG);
			startActivity(intent);
		} else if (id == R.id.faq_item) {
			FlurryLog.addLog("ACTION_SETTING_FAQ");
			Intent intent = new Intent(getActivity(), GeneralSettingsActivity.class);
			intent.putExtra(GeneralSettingsActivity.KEY_GENERAL_SETTINING_TAG, GeneralSettingsActivity.STATE_FAQ_TAG);
			startActivity(intent);
		} else if (id == R.id.term_cd_item) {
			FlurryLog.addLog("ACTION_SETTING_TERMS");
			Intent intent = new Intent(getActivity(), GeneralSettingsActivity.class);
			intent.putExtra(GeneralSettingsActivity.KEY_GENERAL_SETTINING_TAG, GeneralSettingsActivity.STATE_TC_TAG);
			startActivity(intent);
		}
	}
	
}
