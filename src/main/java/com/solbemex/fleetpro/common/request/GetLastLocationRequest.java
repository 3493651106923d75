/*
 * A BaseRequest plus a list of Long user ids, held by reference rather than copied.
 */
package com.solbemex.fleetpro.common.request;

import java.util.List;

public class GetLastLocationRequest extends BaseRequest {
	private List<Long> userIdList;

	public void setUserIdList(List<Long> userIdList) {
		this.userIdList = userIdList;
	}
}
