/*
 * Unchecked exception that can carry an app-specific integer code along with a message and a
 * cause.
 */
package com.solbemex.fleetpro.common.poi.network;

public class SolbeMexApplicationException extends RuntimeException
{

	/**
	 * Stays 0 when a constructor without a code is used, so that default cannot be told apart from
	 * an explicit 0; the setter can change it after construction.
	 */
	private int appSpecificCode;

	public int getAppSpecificCode() {
    return appSpecificCode;
  }

  public void setAppSpecificCode(int appSpecificCode) {
    this.appSpecificCode = appSpecificCode;
  }

  public SolbeMexApplicationException() { }

	public SolbeMexApplicationException(int appSpecificCode)
	{
    this.appSpecificCode = appSpecificCode;
  }

	public SolbeMexApplicationException(String message)
	{
		super(message);
	}

	public SolbeMexApplicationException(String message, int appSpecificCode) {
    super(message);
    this.appSpecificCode = appSpecificCode;
  }

  public SolbeMexApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SolbeMexApplicationException(Throwable cause) {
		super(cause);
	}
}
