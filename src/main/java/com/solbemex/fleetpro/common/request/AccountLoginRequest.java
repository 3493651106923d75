/*
 * Adds a username and password to the inherited request context; both are set only, with no
 * getter.
 */
package com.solbemex.fleetpro.common.request;

public class AccountLoginRequest extends BaseRequest {
	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
