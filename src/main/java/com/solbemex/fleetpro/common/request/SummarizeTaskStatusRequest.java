/*
 * A BaseRequest plus the numeric id of one company.
 */
package com.solbemex.fleetpro.common.request;

public class SummarizeTaskStatusRequest extends BaseRequest {
	private long companyId;

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}
}
