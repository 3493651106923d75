package com.solbemex.fleetpro.common.poi.network;

/**
 * HTTP status code of a completed exchange. A result made without a status keeps
 * INVALID_STATUS.
 */
public class HttpStatus
{
	public static final int INVALID_STATUS = -1;

	private int status = HttpStatus.INVALID_STATUS;

	public HttpStatus()
	{
	}

	public HttpStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return this.status;
	}

	/**
	 * True for any code in the HTTP range 100 to 599. Whether the code means success (2xx) is left
	 * to the caller.
	 */
	public boolean hasValidStatus()
	{
		return this.status >= 100 && this.status < 600;
	}
}
