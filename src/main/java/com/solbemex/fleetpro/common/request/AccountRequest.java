package com.solbemex.fleetpro.common.request;

/**
 * Account server parameters: the account name and its access token.
 */
public abstract class AccountRequest extends BaseRequest {
	private String username;
	private String accessToken;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
