package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;

/**
 * Base provider holding the application context
 */
public class BaseContextProvider
{
    protected Context applicationContext;

    /**
     * Constructor
     * @param applicationContext the application context
     */
    public BaseContextProvider(Context applicationContext)
    {
        super();
        // Holds the application context rather than the one passed in, so no Activity is retained.
        this.applicationContext = applicationContext.getApplicationContext();
    }
}
