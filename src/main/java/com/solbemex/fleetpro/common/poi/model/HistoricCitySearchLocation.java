package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.definition.HistoryLocation;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * A historic city search location object does exist inside of the search history, and represents a
 * search town's location (lat, long).
 */
public class HistoricCitySearchLocation   extends CitySearchLocation  implements HistoryLocation
{

    /**
     * Package-private; SearchLocationFactory creates it with the historic city type identifier.
     */
    HistoricCitySearchLocation(int identifier, String displayText, Coordinate coordinate, int searchTextPotentialMatchCodedIdentifier) {
        super(identifier, displayText, coordinate, searchTextPotentialMatchCodedIdentifier);
    }

    public HistoricCitySearchLocation(HistoricCitySearchLocation src) {
        super(src);
    }

    /**
     * This differs from CitySearchLocation only here: the location is kept in search history,
     * while current location and brand filter stay off.
     */
    @Override
    public boolean existsInHistory() {
        return true;
    }

    @Override
    public boolean usesCurrentLocation() {
        return false;
    }

    @Override
    public boolean hasBrandFilter() {
        return false;
    }
}
