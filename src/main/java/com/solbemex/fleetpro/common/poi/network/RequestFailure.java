package com.solbemex.fleetpro.common.poi.network;

/**
 * An exchange that got no response: the error's message and a negative code telling the kind of
 * error (see HttpRequestExecutionProcessor).
 */
public class RequestFailure
{
    private String description;

    private int code;

    public RequestFailure(String description, int code)
    {
        this.description = description;
        this.code = code;
    }

    public String getDescription()
    {
        return description;
    }

    public int getCode()
    {
        return code;
    }
}
