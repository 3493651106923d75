/*
 * Holds an alert type name, a set flag and an alert time, and converts them to and from JSON
 * through Gson.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AlertConfiguration implements IGson
{
    private String alertType;
    private boolean set;
    private long alertTime;

    public String toJson()
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Returns null when Gson cannot parse the input, after logging the exception message at debug
     * level.
     */
    public static AlertConfiguration fromJson(String jsonString)
    {
        AlertConfiguration alertConfiguration = null;
        try
        {
            Gson gson = new GsonBuilder().create();
            alertConfiguration = gson.fromJson(jsonString, AlertConfiguration.class);
        }
        catch (Exception e)
        {
            Log.d(AlertConfiguration.class.getName(), e.getMessage() );
        }
        return alertConfiguration;
    }
}
