package com.solbemex.fleetpro.common.request;

/**
 * userId is boxed so that it is left out of the JSON until a user is set.
 */
public class RequestContext {
	private String sessionId;
	private long lastUpdateTime;
	private Long userId;

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
