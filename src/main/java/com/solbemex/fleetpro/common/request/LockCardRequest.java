/*
 * An AccountRequest plus a list of LockCardRequestNode entries, held by reference exactly as the
 * caller passed it.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.account.model.LockCardRequestNode;

import java.util.List;

public class LockCardRequest extends AccountRequest {
	private List<LockCardRequestNode> lockCardList;

	public void setLockCardList(List<LockCardRequestNode> lockCardList) {
		this.lockCardList = lockCardList;
	}
}
