/*
 * Holds one place as address text plus latitude and longitude. It can be built directly, parsed
 * from JSON by Gson, or restored from a Parcel. The Parcel form writes the text, latitude and
 * longitude in that order, and CREATOR must read them back in the same order.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

/**
 * A job's place: the address text and its coordinates.
 */
public class Address implements Parcelable, IGson {
    private String fullAddress;
    private double latitude;
    private double longitude;

    /**
     * Leaves fullAddress null and both coordinates at 0, so isValid is false until the fields are
     * filled.
     */
    public Address() {
    }

    public Address(String fullAddress, double latitude, double longitude) {
        this.fullAddress = fullAddress;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * True when there is a text and a position to drive to (0,0 counts as no position).
     */
    public boolean isValid() {
        return fullAddress != null && fullAddress.length() > 0 && (latitude != 0 || longitude != 0);
    }

    /**
     * Returns null on malformed JSON; the failure is only logged.
     */
    public static Address fromJson(String jsonString) {
        Address address = null;
        try {
            // Gson fills the fields by name from the JSON keys fullAddress, latitude and
            // longitude; missing keys keep their defaults of null and 0.
            address = new Gson().fromJson(jsonString, Address.class);
        } catch (Exception e) {
            Log.d(Address.class.getName(), e.getMessage());
        }
        return address;
    }

    @Override
    public String toString() {
        // This can return null when no address text was set, for example after the no-argument
        // constructor.
        return fullAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullAddress);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readDouble receives latitude,
            // which matches the write order.
            return new Address(in.readString(), in.readDouble(), in.readDouble());
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
