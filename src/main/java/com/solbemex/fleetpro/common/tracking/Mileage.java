/*
 * Keeps one shared running distance total built from successive GPS fixes while tracking is on.
 * calculateMileage compares each fix with an anchor position and adds the distance once it reaches
 * SAME_POS_DELTA, then moves the anchor there. getCalculatedMileage returns the total and zeroes
 * it, so each read covers only the distance since the previous read.
 */
package com.solbemex.fleetpro.common.tracking;

import com.solbemex.fleetpro.common.gpsreader.GPSData;
import com.solbemex.fleetpro.common.util.TvMath;

public class Mileage {
    public final static String loginfo = "com.telenav.tnt.util.Mileage";
    private static Mileage instance = new Mileage();
    /**
     * -1 in both coordinates means there is no anchor yet, so the next fix becomes the anchor and
     * adds nothing.
     */
    private int lat1 = -1;
    private int lon1 = -1;
    public static final byte SAME_POS_DELTA = 50; // minimum distance counted as a move
    private long currentMileage = 0;
    public boolean mileageTracking = false;

    private Mileage() {
    }

    public static Mileage getInstance() {
        if (instance == null) {
            instance = new Mileage();
        }
        return instance;
    }

    public long getCalculatedMileage() {
        long temp = currentMileage;
        currentMileage = 0;
        return temp;
    }

    public void setMileageTracking(boolean tracking) {
        // Clearing the anchor means the gap between stopping and restarting is never counted. The
        // total itself is kept.
        if (!tracking) {
            lat1 = -1;
            lon1 = -1;
        }
        mileageTracking = tracking;
    }

    public void calculateMileage(GPSData fix) {
        if (mileageTracking) {
            if (lat1 == -1 && lon1 == -1) {
                lat1 = fix.lat;
                lon1 = fix.lon;
            } else {
                long mileage = 0;
                try {
                    // If dist throws, mileage stays 0, so this fix is ignored and the anchor stays
                    // put.
                    mileage = TvMath.dist(fix.lat, fix.lon, lat1, lon1);
                } catch (Exception e) {
                }
                // Small steps are not lost: with steps of 20, 20 and 20 away from the anchor, the
                // third fix is 60 from it, so 60 is added then.
                if (mileage >= SAME_POS_DELTA) {
                    lat1 = fix.lat;
                    lon1 = fix.lon;
                    currentMileage += mileage;
                }
            }
        }
    }
}
