/*
 * Record of one location fix whose eight values are set only in the constructor, since it has no
 * setters. Only latitude, longitude and gpsTime have getters. IGson's default toJson hands the
 * object to Gson, which writes private fields directly, so accuracy, altitude, bearing, velocity
 * and systemTime still appear in the JSON.
 */
package com.solbemex.fleetpro.common.tasks.model;

import com.solbemex.fleetpro.common.type.IGson;

import java.io.Serializable;

/**
 * One position fix. gpsTime is the fix time; systemTime is the device clock when this object was
 * made.
 */
public class Gps implements Serializable, IGson {
    private float accuracy;
    private double latitude;
    private double longitude;
    private double altitude;
    private float bearing;
    private float velocity;
    private long gpsTime;
    private long systemTime;

    public Gps(float accuracy, double latitude, double longitude, double altitude,
               float bearing, float velocity, long gpsTime, long systemTime) {
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.velocity = velocity;
        this.gpsTime = gpsTime;
        this.systemTime = systemTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getGpsTime() {
        return gpsTime;
    }
}
