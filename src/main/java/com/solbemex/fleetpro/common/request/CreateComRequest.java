/*
 * Holds one Company; it does not extend BaseRequest, so it has no request context.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.Company;

public class CreateComRequest {
	private Company company;

	public void setCompany(Company company) {
		this.company = company;
	}
}
