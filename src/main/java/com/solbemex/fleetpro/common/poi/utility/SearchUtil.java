package com.solbemex.fleetpro.common.poi.utility;

import android.content.Context;

/**
 * The site search filters. This app sets none, so every site passes: the fuel, truck and driver
 * filters are 0 and every brand is accepted.
 */
public class SearchUtil {

	public SearchUtil(Context context) {
	}

	public int getFilterFuel() {
		return 0;
	}

	public int getFilterTruck() {
		return 0;
	}

	public int getFilterDriver() {
		return 0;
	}

	public boolean isBrandFilterAvailable(String brand) {
		return false;
	}

	public boolean getHasBrand(String brand) {
		return true;
	}

	public boolean getHasAllOtherBrands() {
		return true;
	}
}
