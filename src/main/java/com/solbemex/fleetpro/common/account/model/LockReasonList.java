/*
 * Holds a list of lock reasons plus flags that disable locking, unlocking and driver-ID reset, and
 * converts the whole object to and from JSON with Gson.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.List;

public class LockReasonList implements IGson {
	public List<LockReason> reasons;
	public boolean disableLock;
	public boolean disableUnlock; 
	public boolean disableResetDriverId;

	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static LockReasonList fromJson(String jsonString) {
		LockReasonList accountObj = null;
		try {
			Gson gson = new Gson();
			accountObj = gson.fromJson(jsonString, LockReasonList.class);
		} catch (Exception e) {
			Log.d(LockReasonList.class.getName(), e.getMessage());
		}
		// Null when Gson throws, after logging the message at debug level.
		return accountObj;
	}
}
