/*
 * Adds a list of customer ids to the username and token from AccountRequest.
 */
package com.solbemex.fleetpro.common.request;

import java.util.List;

public class GetCardsRequest extends AccountRequest {
	private List<String> customerIds;

	public void setCustomIDs(List<String> customerIds) {
		this.customerIds = customerIds;
	}
}
