package com.solbemex.fleetpro.common.poi.model.definition;

import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * A search location that filters sites by brand around the current location.
 */
public interface BrandFilter
{
    String getBrandFilter();

    void setCurrentLocation(Coordinate coordinate);
}
