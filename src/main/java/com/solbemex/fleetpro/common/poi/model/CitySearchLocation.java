package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * City locations represent locations that are not included in search history, but are a search town.
 * E.g., New York, NY or Boston, MA etc.
 */
public class CitySearchLocation extends SearchLocation
{

    /**
     * Package-private; SearchLocationFactory creates it and supplies the coordinate and type
     * identifier.
     */
    CitySearchLocation(int i_ident, String i_name, Coordinate coordinate, int searchTextPotentialMatchCodedIdentifier) {
        super(i_ident, i_name, coordinate, searchTextPotentialMatchCodedIdentifier);
    }

    public CitySearchLocation(CitySearchLocation i_citySearchLocation) {
        super(i_citySearchLocation);
    }

    @Override
    public SearchTextPotentialMatch toSearchTextPotentialMatch() {
        return new SearchTextPotentialMatch(this.getIdentity(), this.getDisplayText(), this.getLocationTypeIdentifier());
    }

    /**
     * A city location is neither in history nor tied to the current location, so its stored
     * coordinate is used.
     */
    @Override
    public boolean existsInHistory() {
        return false;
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
