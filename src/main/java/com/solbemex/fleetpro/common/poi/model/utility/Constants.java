/*
 * Keeps four fixed int type codes private and hands each one out through its own static getter, so
 * callers get the codes only through those getters.
 */
package com.solbemex.fleetpro.common.poi.model.utility;

/**
 * Location type identifiers of the search locations. Each value must differ from the others.
 */
public class Constants
{
    /**
     * The codes run from 0 to 3. Each historic variant is its plain type plus 2: city 0 becomes 2,
     * and brand 1 becomes 3.
     */
    private static final int CITY_LOCATION_TYPE = 0;
    private static final int BRAND_LOCATION_TYPE = 1;
    private static final int HISTORIC_CITY_LOCATION_TYPE = 2;
    private static final int HISTORIC_BRAND_LOCATION_TYPE = 3;

    public static int getCityLocationTypeIdentifier() { return CITY_LOCATION_TYPE; }

    public static int getBrandLocationTypeIdentifier() { return BRAND_LOCATION_TYPE; }

    public static int getHistoricCityLocationTypeIdentifier() { return HISTORIC_CITY_LOCATION_TYPE; }

    public static int getHistoricBrandLocationTypeIdentifier() { return HISTORIC_BRAND_LOCATION_TYPE; }
}
