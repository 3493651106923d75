/*
 * Keeps the user's point-of-interest search settings: the search radius and the fuel type live in
 * a private SharedPreferences file, while a flag telling whether the fuel type has been chosen is
 * kept in DataManager. One lazily created instance serves all callers, and Site reads the fuel
 * type here to pick which price to show.
 */
package com.solbemex.fleetpro.common.poi.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.util.Util;

/**
* Singleton class
* Source of Site Preference Data
*/

public class SiteDealManager  {

    static final String PREFERENCE_NAME = "com.solbemex.fleetpro.common.settings";

	private SiteDealManager() {
	}

	private static SiteDealManager instance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static SiteDealManager getInstance() {
		if (instance == null) {
			instance = new SiteDealManager();
		}
		return instance;
	}

	public String getSearchRadius() {
        SharedPreferences preferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Stored as text; "5" is returned until a radius has been saved.
        return preferences.getString("poi_search_preference_distance", "5");
	}
	public String getDisplayedSearchRadius() {
        // The two resource arrays are parallel: the stored radius is looked up in the values array
        // and the label at the same index is returned, so both arrays must keep the same length
        // and order.
        String[] itemsEntries = MobileNowApp.getInstance().getResources().getStringArray(R.array.poi_search_distance_entries);
        String[] items = MobileNowApp.getInstance().getResources().getStringArray(R.array.poi_search_distance_val);
        int distanceIndex=Util.getIndexOfValue(items, getSearchRadius());
        return itemsEntries[distanceIndex];
	}


	public void setSearchRadius(String distance) {
	    SharedPreferences preferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("poi_search_preference_distance", distance);
	    // commit writes the change before returning; its success result is ignored here.
	    editor.commit();
	}


  public String getFuelType()
  {
    SharedPreferences preferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Falls back to the fuel_regular resource string until a fuel type is saved.
    return preferences.getString("poi_search_preference_fueltype", MobileNowApp.getInstance().getResources().getString(R.string.fuel_regular));
  }

  public void setFuelType(String fuelType)
  {
      SharedPreferences preferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("poi_search_preference_fueltype", fuelType);
      editor.commit();
  }

  public boolean isFuelTypeSet() {
      Object o = DataManager.getInstance().get("KEY_FUEL_TYPE_SETTING");
      // False until finishFuelTypeSet has stored a value; the stored object is cast to Boolean.
      return o == null ? false : (Boolean)o;
  }

  public void finishFuelTypeSet(boolean bSet) {
      DataManager.getInstance().put("KEY_FUEL_TYPE_SETTING", bSet);
  }
}
