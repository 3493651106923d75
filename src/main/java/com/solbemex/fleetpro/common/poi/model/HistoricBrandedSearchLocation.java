package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.definition.HistoryLocation;

/**
 * unlike parent, this version exists in the search history, so it does have existsInHistory() true
 */
public class HistoricBrandedSearchLocation  extends BrandedSearchLocation implements HistoryLocation {

    HistoricBrandedSearchLocation(int identifier, String brandName, int searchTextPotentialMatchCodedIdentifier) {
        super(identifier, brandName, searchTextPotentialMatchCodedIdentifier);
    }

    public HistoricBrandedSearchLocation(HistoricBrandedSearchLocation src)
    {
        super(src);
    }

    @Override
    public boolean existsInHistory() {
        return true;
    }

    /**
     * Like BrandedSearchLocation, a brand search taken from history has no coordinate of its own,
     * so it uses the current location.
     */
    @Override
    public boolean usesCurrentLocation() {
        return super.usesCurrentLocation();
    }

}
