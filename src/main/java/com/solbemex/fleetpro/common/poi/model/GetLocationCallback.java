package com.solbemex.fleetpro.common.poi.model;

import android.location.Address;

/**
 * Receives the result of a GetLocationTask on the UI thread.
 */
public interface GetLocationCallback {
	/**
	 * @param addresses the matches; null or a null first entry means no match
	 */
	void queryCompleted(Address[] addresses);
}
