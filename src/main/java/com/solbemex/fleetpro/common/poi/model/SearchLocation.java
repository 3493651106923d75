package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * Represents a search location.  Subclasses differ in whether they exist in the search history,
 * whether they use the current location and whether they filter by brand.
 */
public abstract class SearchLocation {

    /**
     * Null for brand locations, which search around the current location instead.
     */
    private Coordinate coordinate;
    /**
     * Selects the concrete type in SearchLocationFactory, and is carried into
     * SearchTextPotentialMatch.
     */
    private int locationTypeIdentifier;
    private int i_ident;
    private String displayText;

    public int getIdentity() { return i_ident; }
    public Coordinate getCoordinate() { return this.coordinate; }
    public int getLocationTypeIdentifier() { return locationTypeIdentifier; }
    public String getDisplayText() { return this.displayText; }


    /**
     * @param i_ident identity of the location
     * @param i_name text displayed for the location
     * @param coordinate position of the location, or null
     * @param searchTextPotentialMatchCodedIdentifier location type identifier
     */
    protected SearchLocation(int i_ident, String i_name, Coordinate coordinate, int searchTextPotentialMatchCodedIdentifier)
    {
        this.i_ident = i_ident;
        displayText = i_name;
        this.coordinate = coordinate;
        locationTypeIdentifier = searchTextPotentialMatchCodedIdentifier;
    }

    /**
     * Copies the values of another search location.
     * @param i_SearchLocation
     */
    public SearchLocation(SearchLocation i_SearchLocation)
    {
        // The coordinate reference is shared with the source, not duplicated.
        this.coordinate = i_SearchLocation.getCoordinate();
        i_ident = i_SearchLocation.getIdentity();
        displayText = i_SearchLocation.getDisplayText();
        locationTypeIdentifier = i_SearchLocation.getLocationTypeIdentifier();
    }

    public SearchTextPotentialMatch toSearchTextPotentialMatch()
    {
        return new SearchTextPotentialMatch(this.getIdentity(), this.getDisplayText(), this.getLocationTypeIdentifier());
    }

    /**
     * These three flags are what tell the subclasses apart; each subclass returns fixed values.
     */
    public abstract boolean existsInHistory();
    public abstract boolean usesCurrentLocation();
    public abstract boolean hasBrandFilter();
}
