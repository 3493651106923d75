/*
 * Wraps the driver list exchanged as JSON and can rewrite driverid values from a map keyed by each
 * driver's numeric id. The instance and static forms of resetDriverId apply the same rule, one to
 * the wrapped list and one to any list passed in.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DriverList implements IGson {
    public List<Driver> drivers;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static DriverList fromJson(String jsonStr) {
        DriverList obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, DriverList.class);
        } catch (Exception e) {
            Log.d(DriverList.class.getName(), e.getMessage());
        }

        return obj;

    }

    /**
     * Reset driverid
     * @param newids: key=id, value=driverid
     */
    public void resetDriverId(HashMap<Integer, String> newids) {
        // Does nothing unless the map and the list are both non-null and non-empty. For each map
        // entry, every driver with that id gets the new driverid, so drivers sharing an id are all
        // updated. Example: the entry 3 -> "X9" sets driverid to X9 on each driver whose id is 3
        // and leaves the others unchanged.
        if (newids != null && drivers != null && newids.size() > 0 && drivers.size() > 0) {
            Iterator<Map.Entry<Integer, String>> i = newids.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Integer, String> m = i.next();
                for (int j = 0; j < drivers.size(); j++) {
                    Driver v = drivers.get(j);
                    // Comparing an int with an Integer unboxes the key, so the test compares
                    // numbers, not object identity.
                    if (v.id == m.getKey()) {
                        v.driverid = m.getValue();
                    }
                }
            }
        }
    }

    /**
     * Reset driver id for each driver in drivers
     *
     * @param newids  key=driver.id, value = driver.driverid
     */
    public static void resetDriverId(List<Driver> drivers, HashMap<Integer, String> newids) {
        // Applies the same rule as the instance method to the given list, changing the drivers in
        // place.
        if (newids != null && drivers != null && newids.size() > 0 && drivers.size() > 0) {
            Iterator<Map.Entry<Integer, String>> i = newids.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Integer, String> m = i.next();
                for (int j = 0; j < drivers.size(); j++) {
                    Driver v = drivers.get(j);
                    if (v.id == m.getKey()) {
                        v.driverid = m.getValue();
                    }
                }
            }
        }
    }
}
