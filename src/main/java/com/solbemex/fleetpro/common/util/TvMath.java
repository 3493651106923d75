package com.solbemex.fleetpro.common.util;

/**
 * Distance on the earth between GPS fixes whose coordinates are degrees x 1e5 (GPSData.lat/lon).
 */
public class TvMath {

    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double UNIT = 1e5;

    // Great-circle distance in metres, rounded.
    public static long dist(int lat1, int lon1, int lat2, int lon2) {
        double phi1 = Math.toRadians(lat1 / UNIT);
        double phi2 = Math.toRadians(lat2 / UNIT);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians((lon2 - lon1) / UNIT);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return Math.round(EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
