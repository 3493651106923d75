package com.solbemex.fleetpro.common.poi.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the saved site search filters from the search settings (the preferences SiteDealManager
 * keeps). Nothing saved means no filter: fuel, truck and driver filters are 0 and every brand is
 * accepted.
 */
public class SearchUtil {
	private static final String PREFERENCE_NAME = "com.solbemex.fleetpro.common.settings";
	private static final String KEY_FILTER_FUEL = "poi_search_preference_filter_fuel";
	private static final String KEY_FILTER_TRUCK = "poi_search_preference_filter_truck";
	private static final String KEY_FILTER_DRIVER = "poi_search_preference_filter_driver";
	/**
	 * Followed by the brand name, e.g. "poi_search_preference_brand_Shell" or
	 * "poi_search_preference_brand_Independent_Locations".
	 */
	private static final String KEY_BRAND_PREFIX = "poi_search_preference_brand_";
	private static final String KEY_ALL_OTHER_BRANDS = "poi_search_preference_all_other_brands";

	private SharedPreferences preferences;

	public SearchUtil(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Bits a site's fuel types must all have; 0 accepts every site.
	 */
	public int getFilterFuel() {
		return preferences.getInt(KEY_FILTER_FUEL, 0);
	}

	public int getFilterTruck() {
		return preferences.getInt(KEY_FILTER_TRUCK, 0);
	}

	public int getFilterDriver() {
		return preferences.getInt(KEY_FILTER_DRIVER, 0);
	}

	/**
	 * True when the brand has its own saved setting; other brands follow getHasAllOtherBrands.
	 */
	public boolean isBrandFilterAvailable(String brand) {
		return preferences.contains(KEY_BRAND_PREFIX + brand);
	}

	public boolean getHasBrand(String brand) {
		return preferences.getBoolean(KEY_BRAND_PREFIX + brand, true);
	}

	public boolean getHasAllOtherBrands() {
		return preferences.getBoolean(KEY_ALL_OTHER_BRANDS, true);
	}
}
