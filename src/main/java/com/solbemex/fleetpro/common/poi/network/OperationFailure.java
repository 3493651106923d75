package com.solbemex.fleetpro.common.poi.network;

/**
 * errorStatus is kept separately from the HTTP status inherited from HttpStatus, and stays at the
 * -1 marker until it is set.
 */
public class OperationFailure extends HttpStatus
{

  /**
   * -1 means "never set". Calling setErrorStatus(-1) is indistinguishable from leaving it unset,
   * and since this field is public and not final, reassigning it changes what hasValidErrorStatus
   * accepts.
   */
  public static int INVALID_ERROR_STATUS = -1;

	private int errorStatus = OperationFailure.INVALID_ERROR_STATUS;

	public boolean hasValidErrorStatus()
	{
		return this.errorStatus != OperationFailure.INVALID_ERROR_STATUS;
	}

	/**
	 * This field is for extending the response data to partner apps and allow for qualified exception handling.
	 */
	private String extendedData;

	/**
	 * Text of the HTTP status line reported with the failure.
	 */
	private String httpStatusText;

	/**
	 * Returns extended data further describing the details of the received response failure.
	 *
	 * @return The extended data from the response, as a string (may be JSON).
	 */
	public String getExtendedData()
	{
		return this.extendedData;
	}

	/**
	 * Allows for a text instance of HTTP error status to be reported with failure.
	 *
	 * @return The status line from an HTTP response. For example, on OK from the server,
	 * the HTTP specification would return "200 OK" so this field represents "OK" in that "200 OK" case.
	 */
	public String getHttpStatusText()
	{
		return this.httpStatusText;
	}

	public OperationFailure(int httpStatus, String extendedData)
	{
		super(httpStatus);
		this.extendedData = extendedData;
		// Constructors without a status text use "" rather than null.
		this.httpStatusText = "";
	}

	/**
	 * Builds an object with a combination of parsed HTTP response status and extended data from the message body.
	 */
	public OperationFailure(int httpStatus, String httpStatusText, String extendedData)
	{
		super(httpStatus);
		this.httpStatusText = httpStatusText;
		this.extendedData = extendedData;
	}

	public OperationFailure(String extendedData)
	{
		super();
		this.extendedData = extendedData;
		this.httpStatusText = "";
	}

	public int getErrorStatus() {
		return this.errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}
}
