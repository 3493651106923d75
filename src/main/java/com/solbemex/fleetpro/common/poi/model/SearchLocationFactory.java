package com.solbemex.fleetpro.common.poi.model;

import com.solbemex.fleetpro.common.poi.model.utility.Constants;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;

/**
 * Static factory that creates and copies the concrete SearchLocation types based on their
 * location type identifier or class.
 */
public class SearchLocationFactory
{

    /**
     * These identifiers must all differ, because createInstance tests them in order and the first
     * match wins.
     */
    public static int getCityLocationTypeIdentifier() { return Constants.getCityLocationTypeIdentifier(); }

    public static int getBrandLocationTypeIdentifier() { return Constants.getBrandLocationTypeIdentifier(); }

    public static int getHistoricCityLocationTypeIdentifier() { return Constants.getHistoricCityLocationTypeIdentifier(); }

    public static int getHistoricBrandLocationTypeIdentifier() { return Constants.getHistoricBrandLocationTypeIdentifier(); }

    /**
     * Creates the SearchLocation type that matches the given location type identifier.
     * @param identity Name explains
     * @param latitude Name explains (value is only used for non-brand locations)
     * @param longitude Name explains (value is only used for non-brand locations)
     * @param displayText Name explains
     * @param locationTypeIdentifier Specifies the selected SearchLocation type
     */
    public static SearchLocation createInstance(int identity, Double latitude, Double longitude, String displayText,
                                                int locationTypeIdentifier)
    {
        SearchLocation returnValue;

        // Brand types ignore latitude and longitude and store no coordinate, while city types wrap
        // them in a Coordinate. Any identifier other than the four known ones throws
        // IllegalArgumentException.
        if(locationTypeIdentifier == getBrandLocationTypeIdentifier())
        {
            returnValue = new BrandedSearchLocation(identity, displayText, getBrandLocationTypeIdentifier());
        }
        else if(locationTypeIdentifier == getCityLocationTypeIdentifier())
        {
            returnValue =  new CitySearchLocation(identity, displayText, new Coordinate(latitude, longitude),
                    getCityLocationTypeIdentifier());
        }
        else if (locationTypeIdentifier == getHistoricBrandLocationTypeIdentifier())
        {
            returnValue =  new HistoricBrandedSearchLocation(identity, displayText,
                    getHistoricBrandLocationTypeIdentifier());
        }
        else if (locationTypeIdentifier == getHistoricCityLocationTypeIdentifier())
        {
            returnValue =  new HistoricCitySearchLocation(identity, displayText,
                    new Coordinate(latitude, longitude), getHistoricCityLocationTypeIdentifier());
        }
        else
        {
            throw new IllegalArgumentException("Received an unrecognized locationTypeIdentifier");
        }

        return returnValue;

    }

    /**
     * Copies a search location, keeping its exact type.
     * @param src
     */
    public static SearchLocation copyInstance(SearchLocation src)
    {
        SearchLocation returnValue;

        // The class must match exactly, not by instanceof, so each historic type is copied as
        // itself rather than as its parent. Any other subclass throws IllegalArgumentException,
        // and a null src throws NullPointerException.
        if(src.getClass() == CitySearchLocation.class)
        {
            returnValue =  new CitySearchLocation((CitySearchLocation) src);
        }
        else if(src.getClass() == HistoricCitySearchLocation.class)
        {
            returnValue = new HistoricCitySearchLocation((HistoricCitySearchLocation) src);
        }
        else if(src.getClass() == BrandedSearchLocation.class)
        {
            returnValue = new  BrandedSearchLocation((BrandedSearchLocation) src);
        }
        else if(src.getClass() == HistoricBrandedSearchLocation.class)
        {
            returnValue = new HistoricBrandedSearchLocation((HistoricBrandedSearchLocation) src);
        }
        else
        {
            throw new IllegalArgumentException("Type of src is not recognized");
        }

        return returnValue;
    }
}
