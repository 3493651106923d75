/*
 * Holds the raw result of a finished HTTP exchange: the status code in the base class, the reason
 * phrase as text, and the unparsed body. The body is null when the response had no entity.
 */
package com.solbemex.fleetpro.common.poi.network;

public class RequestSuccess extends HttpStatus
{
    private String responseContent;

    public String getResponseContent()
    {
        return responseContent;
    }

    public void setResponseContent(String responseContent)
    {
        this.responseContent = responseContent;
    }

    private String text;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public RequestSuccess(int httpStatus, String text, String responseContent)
    {
        super(httpStatus);
        this.responseContent = responseContent;
        this.text = text;
    }
}
