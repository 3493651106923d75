/*
 * Derives the bounding box and midpoint of member locations for framing the map, and supplies a
 * fixed fallback coordinate.
 */
package com.solbemex.fleetpro.common.map;

import com.solbemex.fleetpro.common.util.Util;
import com.google.android.maps.GeoPoint;

import java.util.Vector;

public class MapUtil
{
    /**
     * Calculate range and center for all of the GeoPoints added
    */
    public static MapInfo getMapInfo(Vector<MemberLocation> geos)
    {
        MapInfo mapInfo = null;

        // An empty vector yields null rather than a MapInfo, so callers such as getCurMapInfo must
        // handle null.
        if (geos.size() == 0)
        {
            return null;
        }

        mapInfo = new MapInfo();
        for (int i = 0; i < geos.size(); i++)
        {
            MemberLocation pushpin = geos.get(i);

            // Locations whose coordinates were missing carry 0 here and are included like any
            // other point.
            int lat = pushpin.getLatE6();
            int lon = pushpin.getLonE6();

            if (lat > mapInfo.maxLat)
            {
                mapInfo.maxLat = lat;
            }
            if (lon > mapInfo.maxLon)
            {
                mapInfo.maxLon = lon;
            }
            if (lat < mapInfo.minLat)
            {
                mapInfo.minLat = lat;
            }
            if (lon < mapInfo.minLon)
            {
                mapInfo.minLon = lon;
            }
        }

        // Halving with >> 1 floors odd sums: bounds of 30,000,000 and 40,000,001 give 35,000,000.
        mapInfo.centerLat = (mapInfo.maxLat + mapInfo.minLat) >> 1;
        mapInfo.centerLon = (mapInfo.maxLon + mapInfo.minLon) >> 1;

        return mapInfo;
    }

    static GeoPoint getFakeCoordinate()
    {
        double lat = 37.374235;
        double lon = -122.020855;
        return Util.getGeoPoint(lat, lon );
    }
}
