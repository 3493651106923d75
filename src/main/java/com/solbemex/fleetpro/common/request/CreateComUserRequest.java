/*
 * Carries a Vector of users; setComUser keeps the caller's vector, so later changes to it show
 * here.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.User;

import java.util.Vector;

public class CreateComUserRequest extends BaseRequest {
	private Vector<User> companyUserList;

	public void setComUser(Vector<User> companyUserList) {
		this.companyUserList = companyUserList;
	}
}
