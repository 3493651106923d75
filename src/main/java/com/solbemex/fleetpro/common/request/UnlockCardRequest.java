/*
 * An AccountRequest plus a list of Card objects, where LockCardRequest uses LockCardRequestNode
 * entries instead.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.account.model.Card;

import java.util.List;

public class UnlockCardRequest extends AccountRequest {
	private List<Card> unlockCardList;

	public void setUnlockCardList(List<Card> unlockCardList) {
		this.unlockCardList = unlockCardList;
	}
}
