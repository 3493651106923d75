package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.SearchLocation;
import com.solbemex.fleetpro.common.poi.model.SearchLocationFactory;
import com.solbemex.fleetpro.common.poi.model.SearchTextPotentialMatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location search suggestion provider: the search history (place searches, newest first, kept in
 * the shared preferences) and the brands and cities that match a search text.
 */
public class LocationSearchSuggestionProvider
    extends BaseContextProvider
{
    private static final String APPLICATION_PREFERENCES_NAME = "com.solbemex.fleetpro.common.preference";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final int MAX_HISTORY_SIZE = 10;

    /**
     * Brand names as BrandImageFactory knows them, so each one resolves to its own logo.
     */
    private static final String[] BRANDS =
            {
                    "76", "AAMCO", "Arco", "BP", "CFN", "Chevron", "Citgo", "Clark", "Coastal", "Conoco",
                    "Cottman Transmission", "Exxon", "Fina", "Firestone National Acct", "FLYING J", "Fuelman",
                    "Getty", "Giant", "Goodyear National Acct", "Gulf", "Hess", "Kangaroo", "LOVES",
                    "Maaco Autobody", "Mapco", "Marathon", "Maverik", "Meineke", "Merchants Tire", "Mobil",
                    "Monro", "Mr Tire", "NTB", "Petro", "Phillips", "Pilot", "Shamrock", "Sheetz", "Shell",
                    "Sinclair", "Speedway", "Speedy", "Spur", "Sunoco", "TA", "Tesoro", "Texaco",
                    "Tire Kingdom", "Valero", "Valvoline", "Wesco"
            };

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
     * (Re)loads the search history from the shared preferences. Unreadable entries are skipped.
     */
    public synchronized void initialize()
    {
        history.clear();

        String historyJSON = getPreferences().getString(KEY_SEARCH_HISTORY, "");

        if (historyJSON.length() > 0)
        {
            try
            {
                JSONArray array = new JSONArray(historyJSON);

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject entry = array.getJSONObject(i);

                    history.add(SearchLocationFactory.createInstance(history.size(),
                            entry.getDouble("lat"), entry.getDouble("lon"), entry.getString("text"),
                            SearchLocationFactory.getHistoricCityLocationTypeIdentifier()));
                }
            }
            catch (Exception e)
            {
                // Keep what was read.
            }
        }
    }

    /**
     * Puts a searched place at the top of the history (once; an older entry with the same text is
     * dropped) and saves the history.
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
                            .put("lat", element.getCoordinate().getLat())
                            .put("lon", element.getCoordinate().getLon()));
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
     * Returns up to maxCount brands, then cities of the known sites ("City, ST"), whose name or
     * one of its words starts with the search text (ignoring case).
     * @param searchText the search text
     * @param maxCount the maximum number of matches
     */
    public List<SearchTextPotentialMatch> listSearchTextPotentialMatches(String searchText, int maxCount)
    {
        List<SearchTextPotentialMatch> result = new ArrayList<SearchTextPotentialMatch>();

        if (searchText == null || searchText.trim().length() == 0)
        {
            return result;
        }

        String query = searchText.trim().toLowerCase(Locale.US);

        for (int i = 0; i < BRANDS.length && result.size() < maxCount; i++)
        {
            if (matches(BRANDS[i], query))
            {
                result.add(SearchLocationFactory.createInstance(i, null, null, BRANDS[i],
                        SearchLocationFactory.getBrandLocationTypeIdentifier()).toSearchTextPotentialMatch());
            }
        }

        // Cities of the sites last found and of the favorites, each once, placed at its first site.
        LinkedHashMap<String, CFNSite> cities = new LinkedHashMap<String, CFNSite>();
        List<CFNSite> sites = ProviderFactory.getSiteProvider().getSites();
        sites.addAll(ProviderFactory.getFavoriteSiteProvider().getSites());

        for (CFNSite site : sites)
        {
            if (site != null && site.getCity() != null && site.getCity().length() > 0
                    && !cities.containsKey(cityName(site)))
            {
                cities.put(cityName(site), site);
            }
        }

        int identity = 0;

        for (CFNSite site : cities.values())
        {
            if (result.size() < maxCount && matches(cityName(site), query))
            {
                result.add(SearchLocationFactory.createInstance(identity, site.getLatitude(), site.getLongitude(),
                        cityName(site), SearchLocationFactory.getCityLocationTypeIdentifier()).toSearchTextPotentialMatch());
            }

            identity++;
        }

        return result;
    }

    /**
     * "City, ST", or the city alone when the site has no state
     */
    private static String cityName(CFNSite site)
    {
        return site.getState() != null && site.getState().length() > 0
                ? site.getCity() + ", " + site.getState() : site.getCity();
    }

    /**
     * True when the name, or one of its words, starts with the (lower-case) query
     */
    private static boolean matches(String name, String query)
    {
        String lowerName = name.toLowerCase(Locale.US);

        return lowerName.startsWith(query) || lowerName.contains(" " + query);
    }

    private SharedPreferences getPreferences()
    {
        return applicationContext.getSharedPreferences(APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
