package com.solbemex.fleetpro.common.request;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

/**
 * Values the server fills into template placeholders.
 */
public class ReplaceableAttribute implements IGson {
	private String companyName;

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Returns null on malformed JSON; the failure is only logged.
	 */
	public static ReplaceableAttribute fromJson(String jsonString) {
		ReplaceableAttribute attr = null;
		try {
			attr = new Gson().fromJson(jsonString, ReplaceableAttribute.class);
		} catch (Exception e) {
			Log.d(ReplaceableAttribute.class.getName(), e.getMessage());
		}
		return attr;
	}
}
