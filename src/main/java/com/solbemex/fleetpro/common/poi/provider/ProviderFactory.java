/*
 * Keeps one shared instance of each of the three providers in static fields, so every caller in
 * the process sees the same favorites, site and search-suggestion state. The search suggestion
 * content provider calls initialize() from its onCreate() to build any missing instances from the
 * application context. Each getter also creates its instance on first use from
 * MobileNowApp.getInstance(), so callers that run before initialize() still get a provider.
 */
package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.poi.network.SolbeMexApplicationException;

/**
 * Factory for the providers contained within the module
 */
public class ProviderFactory
{
    /**
     * Favorite site provider
     */
    private static FavoriteSiteProvider favoriteSiteProvider;

    /**
     * CFN site provider, created either by initialize() or on first call to getSiteProvider().
     */
    private static SiteProvider siteProvider;

    /**
     * Location search suggestion
     */
    private static LocationSearchSuggestionProvider locationSearchSuggestionProvider;

    /**
     * Initialize static variables
     * @param applicationContext Context.
     */
    public static synchronized void initialize(Context applicationContext)
    {
        // Providers are built from the application context rather than the one passed in, which
        // may belong to a shorter-lived component such as an Activity.
        Context applicationContextBuffer = applicationContext.getApplicationContext();

        // Existing instances are kept, so a repeat call does not reload favorites from shared
        // preferences or give the favorites provider a new cache key.
        if (favoriteSiteProvider == null)
        {
            favoriteSiteProvider = new FavoriteSiteProvider(applicationContextBuffer);
        }

        if (siteProvider == null)
        {
            siteProvider = new SiteProvider(applicationContextBuffer);
        }

        if (locationSearchSuggestionProvider == null)
        {
            locationSearchSuggestionProvider = new LocationSearchSuggestionProvider(applicationContextBuffer);
        }
    }

    /**
     * Returns the favorite site provider
     * @return the favorite site provider
     */
    public static FavoriteSiteProvider getFavoriteSiteProvider()
    {
        // Reached when initialize() has not run yet; the instance is then built from the app-wide
        // MobileNowApp object instead.
        if (favoriteSiteProvider == null)
        {
            favoriteSiteProvider = new FavoriteSiteProvider(MobileNowApp.getInstance());

            if (favoriteSiteProvider == null)
            {
                throw new SolbeMexApplicationException();
            }
        }

        return favoriteSiteProvider;
    }

    /**
     * Returns the CFN site provider
     * @return the CFN site provider
     */
    public static SiteProvider getSiteProvider()
    {
        if (siteProvider == null)
        {
            siteProvider = new SiteProvider(MobileNowApp.getInstance());

            if (siteProvider == null)
            {
                throw new SolbeMexApplicationException();
            }
        }

        return siteProvider;
    }

    /**
     * Returns the location search suggestion provider
     * @return the location search suggestion provider
     */
    public static LocationSearchSuggestionProvider getLocationSearchSuggestionProvider()
    {
        if (locationSearchSuggestionProvider == null)
        {
            locationSearchSuggestionProvider =
                    new LocationSearchSuggestionProvider(MobileNowApp.getInstance());

            if (locationSearchSuggestionProvider == null)
            {
                throw new SolbeMexApplicationException();
            }
        }

        return locationSearchSuggestionProvider;
    }
}
