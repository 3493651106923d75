package com.solbemex.fleetpro.common.request;

/**
 * Parameter object carrying the requestContext key.
 */
public abstract class BaseRequest {
	private RequestContext requestContext;

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}
}
