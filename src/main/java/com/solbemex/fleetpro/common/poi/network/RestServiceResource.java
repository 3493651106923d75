package com.solbemex.fleetpro.common.poi.network;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Subclasses supply the concrete request; this class only builds its URL from scheme, host, path
 * and action.
 */
public abstract class RestServiceResource
{

	private String host;

	private boolean useSecure;

	/**
	 * Indicates if secure (https) communication is required for API call.
	 *
	 * @param value A boolean value indicating the use of secure (https) communication.
	 */
	public final void setUseSecure(boolean value) {
	  this.useSecure = value;
  }

	protected boolean getUseSecure() {
	  return this.useSecure;
  }

	/**
	 * Sets the destination host for network request.
	 *
	 * @param value The destination host.
	 */
	protected final void setHost(String value) {
	  this.host = value;
  }

	protected String getHost() {
	  return this.host;
  }

	/**
	 * Sets the destination URL 'virtual' path (path segments prior to action) for network request.
	 *
	 * @param value The destination URL 'virtual' path (path segments prior to action).
	 */
	protected final void setPath(String value) {
	  // Must not be given null, because getUrl calls path.length(). The constructor converts null
	  // to "", but this setter does not.
	  this.path = value;
  }

	protected String getPath() {
	  return this.path;
  }

  private String path;

	/**
	 * Sets the action of network request.
	 *
	 * @param value The destination URL action segment.
	 */
	protected final void setAction(String value) {
	  this.action = value;
  }

  protected String getAction() {
	  return this.action;
  }

  private String action;

	/**
	 * Returns the URL built from the scheme, host, path and action.
	 *
	 * @return The instance URL as string.
	 */
	protected String getUrl()
	{
		String retVal;
		if (this.path.length() == 0) {
		  retVal = String.format("%s://%s/%s", this.getUseSecure() ? "https" : "http",
        this.getHost(), this.getAction());
    }
		else {
		  retVal = String.format("%s://%s/%s/%s", this.getUseSecure() ? "https" : "http",
        this.getHost(), this.getPath(), this.getAction());
    }
		return retVal;
	}

	/**
	 * Returns the HTTP request for the discrete RESTful API service target.
	 *
	 * @return The HTTP request for the API service target.
	 */
	public abstract HttpRequestBase getHttpRequest();

	/**
	 * Initializes object data according to the recommended properties.
	 *
	 * @param useSecure A boolean value indicating the use of secure communication.
	 * @param host The destination host.
	 * @param path The destination URL 'virtual' path (path segments prior to action).
	 * @param action The action of network request.
	 */
	public RestServiceResource(boolean useSecure, String host, String path, String action)
	{
		// Null arguments become "" and the rest are trimmed, so getUrl never formats "null" into
		// the URL.
		if (host != null)
			this.host = host.trim();
		else
			this.host = "";

		if (path != null)
			this.setPath(path.trim());
		else
			this.setPath("");

		if (action != null)
			this.action = action.trim();
		else
			this.action = "";

		this.useSecure = useSecure;
	}

}
