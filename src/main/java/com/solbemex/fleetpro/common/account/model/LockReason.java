/*
 * Describes one lock reason as a code plus display text, read from and written to JSON with Gson.
 * toString returns the text, so adapters that call toString show it. needDateRange checks whether
 * the code is the temporary-hold code.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

public class LockReason implements IGson {
	public static final String TEMPORARY_HOLD_FLEETNET = "T";
    public static final String TEMPORARY_HOLD_IFLEET = "T";
    public String lockCode;
    public String lockReason;

    @Override
    public String toString() {
        return lockReason;
    }

    @Override
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static LockReason fromJson(String jsonString) {
        LockReason accountObj = null;
        try {
            Gson gson = new Gson();
            accountObj = gson.fromJson(jsonString, LockReason.class);
        } catch (Exception e) {
            Log.d(LockReason.class.getName(), e.getMessage());
        }
        // Stays null when parsing throws; the exception message is logged at debug level.
        return accountObj;
    }
    
    public boolean needDateRange() {
    	// Both constants are "T", so "T" or "t" returns true; a null lockCode returns false
    	// because equalsIgnoreCase(null) is false.
    	if (TEMPORARY_HOLD_IFLEET.equalsIgnoreCase(lockCode) || TEMPORARY_HOLD_FLEETNET.equalsIgnoreCase(lockCode)) {
    		return true;
    	}
    	return false;
    }
}
