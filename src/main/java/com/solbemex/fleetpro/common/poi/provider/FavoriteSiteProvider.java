package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.adapters.SiteJSONFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Favorite site provider
 */
public class FavoriteSiteProvider
    extends BaseContextProvider
{
    private static final String APPLICATION_PREFERENCES_NAME = "com.solbemex.fleetpro.common.preference";
    Context context;

    /**
     * Enum containing site provider states
     */
    public static enum SiteProviderState
    {
        /**
         * Site provider is ready for new request to be processed
         */
        READY,

        /**
         * Site provider is processing a request
         */
        PROCESSING_REQUEST,
    }

    /**
     * Site provider state
     */
    private SiteProviderState siteProviderState;

    /**
     * Key identifying the current cache data
     */
    private UUID cacheKey;

    /**
     * Timestamp for sites provided during the last update
     */
    private long lastUpdateTime = -1;

    /**
     * List of sites
     */
    private CFNSiteCache sites = new CFNSiteCache();


    /**
     * Constructor
     * @param applicationContext the application context
     */
    public FavoriteSiteProvider(Context applicationContext)
    {
        super(applicationContext);

        // Used for SharedPreferences access; the base class keeps the application context used for
        // broadcasts.
        context = applicationContext;
        setSiteProviderState(SiteProviderState.READY);
        // A new random key per instance. It is never reassigned, even when favorites are added or
        // removed.
        cacheKey = UUID.randomUUID();
        // Reads stored favorites synchronously during construction. A failure leaves the list
        // empty rather than throwing.
        loadFavoriteSite();
    }

    /**
     * Returns the site provider state
     * @return the provider state
     */
    public synchronized SiteProviderState getSiteProviderState()
    {
        return siteProviderState;
    }

    /**
     * Set the site provider state
     * @param siteProviderState    the provider state
     */
    private synchronized void setSiteProviderState(SiteProviderState siteProviderState)
    {
        this.siteProviderState = siteProviderState;
    }

    /**
     * Returns the provider cache identifier
     * @return the provider cache identifier
     */
    public UUID getCacheKey()
    {
        return cacheKey;
    }

    /**
     * Returns the list of favorite sites
     * @return the list of favorite sites
     */
    public ArrayList<CFNSite> getSites()
    {
        return sites.getSites();
    }


    /**
     * Add favorite station
     * @param _site CFNSite.
     */
    public void addFavorite(CFNSite _site){
        if(!isSiteAFavorite(_site)) {
            // Stays -1 until the first add or remove; loading stored favorites does not set it.
            lastUpdateTime = System.currentTimeMillis();

            ArrayList<CFNSite> aSites = new ArrayList<CFNSite>();

            // getSites() returns a new list, so appending to it does not change the cache until
            // the list is re-added below.
            aSites = getSites();

            //setting this to reflect new now favorite station.
            sites.clearSites();
            // Clearing and re-adding restamps every favorite with the current time and puts the
            // new site last.
            aSites.add(_site);
            sites.add(aSites);

            SharedPreferences sp = context.getSharedPreferences(APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);

            JSONObject fav = SiteJSONFactory.siteList2JSON(aSites);

            SharedPreferences.Editor spEditor = sp.edit();
            String out = fav.toString();
            // The key "favorites" is shared with loadFavoriteSite(); the whole list is rewritten
            // on every change.
            spEditor.putString("favorites", out);
            // commit() writes synchronously on the calling thread, so the stored list is current
            // before the broadcast goes out.
            spEditor.commit();

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(applicationContext);

            // A local broadcast reaches only receivers in this app process. It is sent only when
            // the list actually changed.
            Intent in = new Intent("com.solbemex.fleetpro.common.favorites_update_success");
            lbm.sendBroadcast(in);

        }
    }

    /**
     * Remove favorite station
     * @param _site CFNSite.
     */
    public void removeFavorite(CFNSite _site){
        if(isSiteAFavorite(_site))
        {
            lastUpdateTime = System.currentTimeMillis();

            ArrayList<CFNSite> aSites = new ArrayList<CFNSite>();

            aSites = getSites();

            //setting this to reflect the removed favorite station.
            aSites.remove(_site);
            sites.clearSites();
            sites.add(aSites);

            SharedPreferences sp = context.getSharedPreferences(APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);

            JSONObject fav = SiteJSONFactory.siteList2JSON(aSites);

            SharedPreferences.Editor spEditor = sp.edit();
            String out = fav.toString();
            spEditor.putString("favorites", out);
            spEditor.commit();

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(applicationContext);

            Intent in = new Intent("com.solbemex.fleetpro.common.favorites_update_success");
            lbm.sendBroadcast(in);
        }

    }

    /**
     * Load the favorites stored in the Shared Pref.
     */
    private void loadFavoriteSite(){

        ArrayList<CFNSite> aSites = new ArrayList<CFNSite>();
        String favoriteJSON = "";
        SharedPreferences sp = context.getSharedPreferences(APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A missing key yields an empty string, which skips parsing.
        favoriteJSON = sp.getString("favorites", ""); //default value if key not found.

        if((favoriteJSON!= null) && (favoriteJSON.length()>0))
        {
            try
            {
                /*
                    Try to convert the content to a JSON object.  This could raise an exception.
                 */
                JSONTokener jsonTokener = new JSONTokener(favoriteJSON);
                Object genericJSONObject = jsonTokener.nextValue();

                // Anything other than a JSON object, such as an array, is ignored and leaves the
                // favorites empty.
                if (genericJSONObject instanceof JSONObject)
                {
                    JSONObject JSONContent = (JSONObject) genericJSONObject;
                    SiteJSONParser siteParser = new SiteJSONParser();

                    // If the parser rejects the content, the cache stays as it was.
                    if (siteParser.parse(JSONContent))
                    {
                        aSites = siteParser.getSites();

                        //setting this to reflect the stored favorite stations.
                        sites.clearSites();
                        sites.add(aSites);
                    }

                }
            }
            catch(Exception e)
            {
                // Any failure is only logged; the provider is still constructed, with no
                // favorites.
                Log.e("Add Favorite", e.toString());

            }
        }
    }

    /**
     * Returns whether a site with the same identifier is among the favorites
     * @param _site the site to look for
     * @return true if the site is a favorite
     */
    public boolean isSiteAFavorite(CFNSite _site){
        boolean ret = false;
        ArrayList<CFNSite> aSites = getSites();
        for(Iterator iter = aSites.iterator(); iter.hasNext();)
        {
            CFNSite iSite = (CFNSite)iter.next();
            // Matches by id, the same key the cache uses for equality, so a different object for
            // the same site counts as a favorite. A null site throws.
            if(_site.getId() == iSite.getId())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the count of sites available withing the site provider
     * @return the count of sites available withing the site provider
     */
    public int getSiteCount()
    {
        // Copies the full list just to count it.
        return sites.getSites().size();
    }

    /**
     * Returns the time of the last update
     * @return the time of the last update
     */
    public long getLastUpdateTime()
    {
        return this.lastUpdateTime;
    }
}
