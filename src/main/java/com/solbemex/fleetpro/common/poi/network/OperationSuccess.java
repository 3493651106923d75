package com.solbemex.fleetpro.common.poi.network;

import org.json.JSONObject;

/**
 * Carries the response body already parsed as JSON. Both values are stored as given and may be
 * null.
 */
public class OperationSuccess extends HttpStatus
{

	private JSONObject responseContent;

	private String extendedData;

	/**
	 * Returns the JSON object from the response.
	 *
	 * @return  A JSON object from the response content.
	 */
	public JSONObject getResponseContent()
	{
		return this.responseContent;
	}

	public String getExtendedData()
	{
		return this.extendedData;
	}

	public OperationSuccess(int httpStatus, JSONObject responseContent, String extendedData)
	{
		super(httpStatus);
		this.responseContent = responseContent;
		this.extendedData = extendedData;
	}

	public OperationSuccess(int httpStatus, JSONObject responseContent)
	{
		super(httpStatus);
		this.responseContent = responseContent;
		// extendedData defaults to "" here, not null.
		this.extendedData = "";
	}

}
