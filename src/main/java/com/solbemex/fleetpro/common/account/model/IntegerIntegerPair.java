/*
 * A plain pair of an int key and an int value that round-trips through JSON with Gson. fromJson
 * logs a parse failure at debug level and returns null instead of throwing.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class IntegerIntegerPair implements IGson {
    public int key;
    public int value;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static IntegerIntegerPair fromJson(String jsonStr) {
        IntegerIntegerPair obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, IntegerIntegerPair.class);
        } catch (Exception e) {
            Log.d(IntegerIntegerPair.class.getName(), e.getMessage());
        }

        return obj;

    }
}
