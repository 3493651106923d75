/*
 * A pair of an int key and a String value carried as JSON through Gson. A value absent from the
 * JSON stays null, and fromJson logs parse failures and returns null.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class IntegerStringPair implements IGson {
    public int key;
    public String value;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static IntegerStringPair fromJson(String jsonStr) {
        IntegerStringPair obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, IntegerStringPair.class);
        } catch (Exception e) {
            Log.d(IntegerStringPair.class.getName(), e.getMessage());
        }

        return obj;

    }
}
