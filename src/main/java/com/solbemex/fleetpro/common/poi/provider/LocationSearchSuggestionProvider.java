package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.SearchLocation;
import com.solbemex.fleetpro.common.poi.model.SearchLocationFactory;
import com.solbemex.fleetpro.common.poi.model.SearchTextPotentialMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location search suggestions: the places searched before (newest first, kept in the shared
 * preferences) and the cities of the known sites that match a search text.
 */
public class LocationSearchSuggestionProvider
    extends BaseContextProvider
{
    private static final String APPLICATION_PREFERENCES_NAME = "com.solbemex.fleetpro.common.preference";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final int MAX_HISTORY_SIZE = 10;

    /**
     * Search history, newest first
     */
    private List<SearchLocation> history = new ArrayList<SearchLocation>();

    /**
     * Constructor
     * @param applicationContext the application context
     */
    public LocationSearchSuggestionProvider(Context applicationContext)
    {
        super(applicationContext);

        initialize();
    }

    /**
     * (Re)loads the search history from the shared preferences
     */
    public synchronized void initialize()
    {
        history.clear();

        try
        {
            JSONArray array = new JSONArray(getPreferences().getString(KEY_SEARCH_HISTORY, "[]"));

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject entry = array.getJSONObject(i);

                history.add(SearchLocationFactory.createInstance(i, entry.getDouble("lat"), entry.getDouble("lon"),
                        entry.getString("text"), SearchLocationFactory.getHistoricCityLocationTypeIdentifier()));
            }
        }
        catch (Exception e)
        {
            // Keep what was read.
        }
    }

    /**
     * Puts a searched place at the top of the history, drops an older entry with the same text and
     * saves the history.
     * @param displayText the search text
     * @param latitude latitude the search found
     * @param longitude longitude the search found
     */
    public synchronized void addHistoricSearchLocation(String displayText, double latitude, double longitude)
    {
        JSONArray array = new JSONArray();

        try
        {
            array.put(new JSONObject().put("text", displayText).put("lat", latitude).put("lon", longitude));

            for (SearchLocation element : history)
            {
                if (array.length() < MAX_HISTORY_SIZE && !element.getDisplayText().equalsIgnoreCase(displayText))
                {
                    array.put(new JSONObject().put("text", element.getDisplayText())
                            .put("lat", element.getCoordinate().getLat()).put("lon", element.getCoordinate().getLon()));
                }
            }
        }
        catch (Exception e)
        {
            return;
        }

        getPreferences().edit().putString(KEY_SEARCH_HISTORY, array.toString()).commit();

        initialize();
    }

    /**
     * Returns the search history, newest first, as a new list the caller may change
     */
    public synchronized List<SearchTextPotentialMatch> listHistoricSearchTextPotentialMatches()
    {
        List<SearchTextPotentialMatch> result = new ArrayList<SearchTextPotentialMatch>();

        for (SearchLocation element : history)
        {
            result.add(element.toSearchTextPotentialMatch());
        }

        return result;
    }

    /**
     * Returns up to maxCount cities ("City, ST") of the sites last found and of the favorites, each
     * once, whose name starts with the search text (ignoring case)
     * @param searchText the search text
     * @param maxCount the maximum number of matches
     */
    public List<SearchTextPotentialMatch> listSearchTextPotentialMatches(String searchText, int maxCount)
    {
        List<SearchTextPotentialMatch> result = new ArrayList<SearchTextPotentialMatch>();
        List<String> cities = new ArrayList<String>();
        List<CFNSite> sites = ProviderFactory.getSiteProvider().getSites();
        sites.addAll(ProviderFactory.getFavoriteSiteProvider().getSites());

        for (CFNSite site : sites)
        {
            String city = site.getCity() + ", " + site.getState();

            if (result.size() < maxCount && site.getCity() != null && !cities.contains(city)
                    && city.toLowerCase(Locale.US).startsWith(searchText.trim().toLowerCase(Locale.US)))
            {
                cities.add(city);
                result.add(SearchLocationFactory.createInstance(cities.size() - 1, site.getLatitude(), site.getLongitude(),
                        city, SearchLocationFactory.getCityLocationTypeIdentifier()).toSearchTextPotentialMatch());
            }
        }

        return result;
    }

    private SharedPreferences getPreferences()
    {
        return applicationContext.getSharedPreferences(APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
