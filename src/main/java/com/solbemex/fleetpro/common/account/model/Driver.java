/*
 * Represents a driver with a numeric id, a description and a driverid string. It is carried as a
 * Parcelable between Android components and as JSON through Gson. equals is true exactly when
 * compareTo returns 0, which ties equality to ordering, and Parcel writing and reading use the
 * same field order.
 */
package com.solbemex.fleetpro.common.account.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class Driver implements Parcelable, Comparable<Driver>, IGson {
    public int id;
    public String description;
    public String driverid;

    public Driver() {

    }

    public Driver(Parcel src) {
        readFromParcel(src);
    }

    @Override
    public boolean equals(Object o) {
        boolean res = true;
        if (this != o) {
            if (!(o instanceof Driver)) {
                res = false;
            } else if (compareTo((Driver) o) != 0) {
                res = false;
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Only driverid takes part in every equality decision of compareTo.
        return driverid == null ? 0 : driverid.hashCode();
    }

    /**
     * Null-tolerant comparison that puts null before any non-null value. For example, (null, "7")
     * gives -1 and two nulls give 0.
     */
    private static int compareIds(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    @Override
    public String toString() {
        return description;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Driver fromJson(String jsonStr) {
        Driver obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, Driver.class);
        } catch (Exception e) {
            Log.d(Driver.class.getName(), e.getMessage());
        }

        return obj;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: the int id, then description, then driverid.
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(driverid);
    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {

        @Override
        public Driver createFromParcel(Parcel source) {
            return new Driver(source);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    public void readFromParcel(Parcel src) {
        id = src.readInt();
        description = src.readString();
        driverid = src.readString();
    }

    /**
     * First check is if description is the same. If description are same then check driverid is same.
     */
    @Override
    public int compareTo(Driver another) {
        // Descriptions decide only when both are set and differ; in every other case driverid
        // decides, so the numeric id never affects order or equality. Example: two drivers with
        // the same description sort by driverid, and when one description is null, driverid alone
        // decides.
        if (description != null && another.description != null) {
            if (!description.equals(another.description)) {
                return description.compareTo(another.description);
            } else {
                return compareIds(driverid, another.driverid);
            }
        } else
            return compareIds(driverid, another.driverid);


    }
}
