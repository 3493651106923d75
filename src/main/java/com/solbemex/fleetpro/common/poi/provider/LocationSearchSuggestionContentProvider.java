package com.solbemex.fleetpro.common.poi.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.poi.model.SearchLocationFactory;
import com.solbemex.fleetpro.common.poi.model.SearchTextPotentialMatch;
import com.solbemex.fleetpro.common.poi.utility.BrandImageFactory;

import java.util.List;

/**
 * Handler for location search suggestions
 */
public class LocationSearchSuggestionContentProvider
        extends ContentProvider
{
    /**
     * Matcher for search suggestion requests
     */
    private static final int SEARCH_SUGGEST = 1;

    /**
     * Matcher for search suggestion requests containing no search text
     */
    private static final int SEARCH_SUGGEST_EMPTY = 0;

    /**
     * Matcher for shortcut requests
     */
    private static final int SHORTCUT_REFRESH = 3;

    /**
     * Matcher for shortcut requests containing no search text
     */
    private static final int SHORTCUT_REFRESH_EMPTY = 2;

    /**
     * URI Matcher
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Query parameter for limit for the number to be returned
     */
    private static final String QUERY_COUNT_LIMIT_PARAMETER = "limit";

    /**
     * Default maximum number of matches to be returned
     */
    private static final int DEFAULT_COUNT_LIMIT = 50;
    public static final String AUTHORITY = "com.solbemex.fuelman.android.locationsearchsuggestioncontentprovider";

    /**
     * Columns returned by the content provider
     */
    private static final String[] COLUMNS =
            {
                    "_id",
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                    SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                    SearchManager.SUGGEST_COLUMN_ICON_1
            };

    /**
     * Builds and returns the URI matcher
     * @return the URI matcher
     */
    private static UriMatcher buildUriMatcher()
    {
        // NO_MATCH is returned for URIs not registered below; query() and getType() reject those
        // with an exception.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(
                AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST_EMPTY);

        matcher.addURI(
                AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SEARCH_SUGGEST);

        matcher.addURI(
                AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                SHORTCUT_REFRESH_EMPTY);

        matcher.addURI(
                AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
                SHORTCUT_REFRESH);

        return matcher;
    }

    @Override
    public boolean onCreate() 
    {
        // Providers are created when the content provider starts, before the first query.
        // Returning true reports a successful start.
        ProviderFactory.initialize(getContext().getApplicationContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) 
    {
        Cursor result = null;

        List<SearchTextPotentialMatch> searchTextMatches;

        String queryText;

        /*
            Extract the search criteria from the query data.
         */
        switch (sURIMatcher.match(uri))
        {
            // An empty search returns history only, with no count limit applied.
            case SEARCH_SUGGEST_EMPTY:
                /*
                    The query doesn't provide any search text.  So just provide a list of
                    recent searches.
                 */
                searchTextMatches =
                        ProviderFactory.getLocationSearchSuggestionProvider().
                                listHistoricSearchTextPotentialMatches();

                result = this.marshallListToCursor(searchTextMatches);
                break;

            case SEARCH_SUGGEST:

                // The last path segment is the search text, already decoded by Uri.
                queryText = uri.getLastPathSegment();

                // Get the maximum number of matches that can be included in the result.
                // By default, this is 50 items, unless otherwise specified by the "limit"
                // query parameter.
                String maxCountTextValue = uri.getQueryParameter(QUERY_COUNT_LIMIT_PARAMETER);

                // Stays 50 when "limit" is absent or not an integer.
                int maxCount = DEFAULT_COUNT_LIMIT;

                if (maxCountTextValue != null)
                {
                    try
                    {
                        maxCount = Integer.parseInt(maxCountTextValue);
                    }
                    catch (NumberFormatException e)
                    {
                        // The search results limit is not in a useful format.  Keep the default value.
                    }
                }

                LocationSearchSuggestionProvider locationSearchSuggestionProvider =
                        ProviderFactory.getLocationSearchSuggestionProvider();

                // History comes first in the cursor and is included in full; only the fresh
                // matches are limited.
                searchTextMatches =
                        locationSearchSuggestionProvider.
                                listHistoricSearchTextPotentialMatches();

                // Fresh matches fill the remaining room. For example, limit 50 with 8 history
                // entries asks for up to 42.
                searchTextMatches.addAll(
                            locationSearchSuggestionProvider.
                                listSearchTextPotentialMatches(queryText, maxCount - searchTextMatches.size()));

                result = this.marshallListToCursor(searchTextMatches);
                break;

            case SHORTCUT_REFRESH_EMPTY:
            // Shortcut refreshes return no cursor, since rows are marked never to become
            // shortcuts.
            case SHORTCUT_REFRESH:
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return result;
    }

    /**
     * Marshals the list of site
     *
     * @param srcList the list of sites to be marshalled to a cursor
     * @return the marshalled cursor
     */
    private Cursor marshallListToCursor(List<SearchTextPotentialMatch> srcList)
    {
        Cursor result = null;
        // An empty list gives null rather than an empty cursor, and query() returns that null
        // unchanged.
        if (srcList.size() > 0)
        {
            // Rows are added in COLUMNS order. The shortcut id column is always
            // SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT, so no suggestion is stored as a shortcut.
            result = new MatrixCursor(COLUMNS);

            for (SearchTextPotentialMatch element : srcList)
            {
                // The identity string fills both the _id column and the intent data id column.
                String identity = Integer.toString(element.getIdentity());
                MatrixCursor.RowBuilder rowBuilder = ((MatrixCursor) result).newRow();

                Uri.Builder uriBuilder = new Uri.Builder();
                // Icons use the android.resource scheme, with the package name as authority and
                // the numeric resource id as the path.
                uriBuilder.scheme("android.resource");
                uriBuilder.authority(getContext().getPackageName());
                // Historic brand and city entries both show the favorite icon, whatever their
                // brand.
                if (element.getCodedIdentifier() == SearchLocationFactory.getHistoricBrandLocationTypeIdentifier() ||
                        element.getCodedIdentifier() == SearchLocationFactory.getHistoricCityLocationTypeIdentifier())
                {
                    uriBuilder.appendPath(Integer.toString(R.drawable.search_favorite));
                } else
                    if (element.getCodedIdentifier() == SearchLocationFactory.getBrandLocationTypeIdentifier())
                {
                    // Fetch the brand image by name
                    int resourceId = BrandImageFactory.resolveResourceId(
                            element.getDisplayText());

                            // Brands without their own image fall back to the generic unknown icon
                            // rather than the unbranded one.
                            if (resourceId == R.drawable.unbranded)
                            {
                                resourceId = R.drawable.search_unknown;
                            }

                            uriBuilder.appendPath(Integer.toString(resourceId));
                        }
                        else if(element.getCodedIdentifier() == SearchLocationFactory.getCityLocationTypeIdentifier())
                        {
                            uriBuilder.appendPath(Integer.toString(R.drawable.search_location));
                        }
                        else
                        {
                            // Any other type gets the unknown icon, so every row has an icon URI.
                            uriBuilder.appendPath(Integer.toString(R.drawable.search_unknown));
                        }

                // ROW DEFINITION
                rowBuilder.add(identity);
                // SUGGEST_COLUMN_TEXT_1    - the search text
                rowBuilder.add(element.getDisplayText());
                // SUGGEST_COLUMN_INTENT_DATA   - the search text type
                rowBuilder.add(element.getCodedIdentifier());
                // SUGGEST_COLUMN_INTENT_DATA_ID
                rowBuilder.add(identity);
                // SUGGEST_COLUMN_SHORTCUT_ID
                rowBuilder.add(SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT);
                // SUGGEST_COLUMN_ICON_1    - the search text icon resource identifer
                rowBuilder.add(uriBuilder.build().toString());

            }
        }

        return result;
    }

    @Override
    public String getType(Uri uri) 
    {
        String result;

        switch (sURIMatcher.match(uri))
        {
            // Only the URIs with search text map to a MIME type; the empty forms reach the default
            // branch and throw.
            case SEARCH_SUGGEST:
                result = SearchManager.SUGGEST_MIME_TYPE;
                break;

            case SHORTCUT_REFRESH:
                result = SearchManager.SHORTCUT_MIME_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL: " + uri);            
        }        

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        // Read-only provider: insert, delete and update always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) 
    {
        throw new UnsupportedOperationException();
    }
}
