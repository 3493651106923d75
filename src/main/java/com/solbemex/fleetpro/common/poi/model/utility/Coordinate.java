package com.solbemex.fleetpro.common.poi.model.utility;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Simple POJO for representing geographic locations. Includes utility methods for converting
 * accepted cross-platform geolocation objects to the native geolocation objects.
 *
 */
public class Coordinate {

	/**
	 * -1000 lies outside every real latitude (-90..90) and longitude (-180..180), so it cannot
	 * collide with a genuine position.
	 */
	private static final double INVALID_LATITUDE_VALUE = -1000.0;
	private static final double INVALID_LONGITUDE_VALUE = -1000.0;

	private double lat;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	private double lon;

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Coordinate(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Simple copy constructor for general "coordinate" type data.
	 *
	 * @param src The source coordinate (data) object.
	 */
	public Coordinate(Coordinate src) {
		// src must not be null.
		this.lat = src.getLat();
		this.lon = src.getLon();
	}

	/**
	 * Constructor for Android native geolocation data.
	 *
	 * @param location The Android native geolocation Coordinate object.
	 */
	public Coordinate(Location location) {
		this.lat = location.getLatitude();
		this.lon = location.getLongitude();
	}

	/**
	 * Android-specific utility method. Converts Coordinate instance to LatLng instance (geolocation
	 * object for Google Maps API).
	 *
	 * @return The LatLng instance.
	 */
	public LatLng toLatLng() {
		return new LatLng(lat, lon);
	}

	/**
	 * Returns a default invalid or uninitialized instance of "coordinate" and its properties.
	 *
	 * @return The invalid instance of a "coordinate".
	 */
	public static Coordinate invalidCoordinate() {
		return new Coordinate(Coordinate.INVALID_LATITUDE_VALUE, Coordinate.INVALID_LONGITUDE_VALUE);
	}

	/**
	 * Utility method for determining if source 'coordinate' is default invalid (uninitialized)
	 * 'coordinate'.
	 *
	 * @param src The source 'coordinate'.
	 * @return A boolean value indicating the validity status ('false' for invalid; 'true' for valid).
	 */
	public static boolean isValid(Coordinate src) {
		// Null, or either ordinate equal to the -1000 marker, counts as invalid. No range check is
		// made, so a latitude of 500 still passes.
		if ((src != null)
				&& (src.getLat() != Coordinate.INVALID_LATITUDE_VALUE && src.getLon() != Coordinate.INVALID_LONGITUDE_VALUE))
			return true;
		else
			return false;
	}

	@Override
	public boolean equals(Object obj) {
		// Is 'obj' parameter valid?
		if (obj == this)
			return true;
		if (!(obj instanceof Coordinate)) {
			return false;
		} else {
			// Compare properties...
			Coordinate coordinate = (Coordinate) obj;
			// Exact double comparison with no tolerance, so two positions that differ by rounding
			// are unequal.
			return (coordinate.lat ==  this.lat) && (coordinate.lon == this.lon);
		}
	}

	@Override
	public int hashCode() {
		// Combines both doubles with the 17/31 scheme, folding each 64-bit pattern into an int by
		// XOR of its high and low halves, so equal coordinates hash equally.
		int result = 17;
		long temp = Double.doubleToLongBits(lat);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lon);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		return result;

	}

}
