package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.definition.BrandFilter;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * A branded search location is a type of search location that represents a request to search for locations by
 * a particular brand that are within a certain vicinity.
 */
public class BrandedSearchLocation extends SearchLocation  implements BrandFilter{

	private Coordinate currentLocation;

	/**
	 * Brand searches store no coordinate of their own; the display text holds the brand name and
	 * also serves as the brand filter.
	 */
	public BrandedSearchLocation(
			int i_ident
			, String displayText
            , int searchTextPotentialMatchCodedIdentifier)
	{
        super(i_ident
				, displayText
				, (Coordinate) null
                , searchTextPotentialMatchCodedIdentifier);
	}

	public BrandedSearchLocation(BrandedSearchLocation src)
	{
		super(src);
	}

	@Override 
	public boolean existsInHistory() {
		return false;
	}

	/**
	 * Since no coordinate is stored, the search runs around the device's current location.
	 */
	@Override 
	public boolean usesCurrentLocation() {
		return true;
	}

	@Override
	public boolean hasBrandFilter() {
		return true;
	}

	@Override
	public String getBrandFilter() {
		return getDisplayText();
	}

	@Override
	public void setCurrentLocation(Coordinate coordinate) {
		this.currentLocation = coordinate;
	}

}
