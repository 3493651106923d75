/*
 * Holds a device's registry token, hardware code and platform id, and converts them to and from
 * JSON with a default Gson instance.
 */
package com.solbemex.fleetpro.common.tasks.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class Device implements IGson
{
    private String deviceRegistryToken;
    private String deviceHardwareCode;
    /**
     * Stays 0 when the JSON has no platformId entry, because Gson leaves absent primitive fields
     * at their defaults.
     */
    private int platformId;


    public String getDeviceRegistryToken()
    {
        return deviceRegistryToken;
    }

    public void setDeviceRegistryToken(String deviceRegistryToken)
    {
        this.deviceRegistryToken = deviceRegistryToken;
    }

    public String getDeviceHardwareCode()
    {
        return deviceHardwareCode;
    }

    public void setDeviceHardwareCode(String deviceHardwareCode)
    {
        this.deviceHardwareCode = deviceHardwareCode;
    }

    public int getPlatformId()
    {
        return platformId;
    }

    public void setPlatformId(int platformId)
    {
        this.platformId = platformId;
    }

    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);

    }

    /**
     * Returns null when Gson fails on the string, after logging the exception message at debug
     * level, so callers must check the result.
     */
    public static Device fromJson(String jsonString)
    {
        Device device = null;
        try
        {
            Gson gson = new Gson();
            device = gson.fromJson(jsonString, Device.class);
        }
        catch (Exception e)
        {
            Log.d(Device.class.getName(), e.getMessage());
        }
        return device;
    }

}
