/*
 * Bounding box and center of a set of points in GeoPoint microdegree integers, filled in by
 * MapUtil.getMapInfo.
 */
package com.solbemex.fleetpro.common.map;

import com.google.android.maps.GeoPoint;

public class MapInfo
{
    /**
     * Start inverted so the first point sets every bound.
     */
    int maxLat = -90000000;
    int minLat = 90000000;
    int maxLon = -180000000;
    int minLon = 180000000;
    int centerLat;
    int centerLon;

    public GeoPoint getCenter()
    {
        return new GeoPoint(centerLat, centerLon);
    }

    public int getSpanWidth()
    {
        return maxLat - minLat;
    }

    public int getSpanHeight()
    {
        return maxLon - minLon;
    }
}
