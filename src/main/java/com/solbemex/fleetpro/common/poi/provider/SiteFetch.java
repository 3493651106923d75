/*
 * Builds the HTTP request for a point-of-interest search around a latitude and longitude within a
 * radius. The constructor stores the search values, and getHttpRequest() turns them into a
 * request. It always picks the POST form: the URL comes from Proxyer, the body comes from
 * ParamFactory, and an auth header comes from Authenticater. The GET form puts the network id,
 * coordinates, radius and filters into the URL instead.
 */
package com.solbemex.fleetpro.common.poi.provider;

import com.solbemex.fleetpro.common.network.Authenticater;
import com.solbemex.fleetpro.common.network.ParamFactory;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.poi.model.adapters.SiteSourceType;
import com.solbemex.fleetpro.common.poi.network.RestServiceResource;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Site fetch communication protocol
 */
public class SiteFetch
    extends RestServiceResource
{
    private static final String NETWORK_ID_CFN = "97";
    private static final String NETWORK_ID_FLEETWIDE = "195";
    
    private static final String LOCATION_QUERY_ACTION = "LocationQuery/";
    
    private double latitude;
    private double longitude;
    private int networkId;
    private int radius;
    private int filterFuel;
    private int filterDriver;
    private int filterSite;
    private int filterTruck;
    private int filters;
    private int brands;


    /**
     * Constructor.
     *
     * @param latitude            location's latitude
     * @param longitude           location's longitude
     * @param networkId           network identifier
     * @param radius              search radius
     * @param filterFuel          fuel filter
     * @param filterDriver        driver filter
     * @param filterSite          site filter
     * @param filterTruck         truck filter
     * @param filters             combined filters
     * @param brands              brands
     */
    public SiteFetch(
            double latitude,
            double longitude,
            int networkId,
            int radius,
            int filterFuel,
            int filterDriver,
            int filterSite,
            int filterTruck,
            int filters,
            int brands)
            {
            // Passes the base class its host, service path and action; getHttpRequestOld() later
            // appends its query to the URL from getUrl().
            super(
                    false,
                    "poi-service.example",
                    "slrs2/locatorservice.svc",
                    LOCATION_QUERY_ACTION);
        this.latitude = latitude;
        this.longitude = longitude;
        this.networkId = networkId;
        this.radius = radius;
        this.filterFuel = filterFuel;
        this.filterDriver = filterDriver;
        this.filterSite = filterSite;
        this.filterTruck = filterTruck;
        this.filters = filters;
        this.brands = brands;

    }

        @Override
        public HttpRequestBase getHttpRequest() {
            // Always selects the POST form; the GET form is reached only by calling
            // getHttpRequestOld() directly.
            return getHttpRequest(SiteSourceType.NEW);
    }

    private HttpRequestBase getHttpRequest(SiteSourceType type) {

        HttpRequestBase httpRequestBase = null;

        switch (type) {
            case NEW:
                httpRequestBase = getHttpRequestNew();
                break;

            case OLD:
                httpRequestBase = getHttpRequestOld();
                break;

            // Any other SiteSourceType value falls back to the GET form.
            default:
                httpRequestBase = getHttpRequestOld();
        }

        return httpRequestBase;
    }

    public HttpRequestBase getHttpRequestOld()
    {
        String networkId2Use = new Integer(networkId).toString();

        // Network id becomes a path segment followed by the query string; for example networkId 5,
        // latitude 1.5, longitude -2.25, radius 10 and filters 3 give
        // "5?lat=1.5&lon=-2.25&radius=10&filters=3".
        String queryParameters = networkId2Use
            + "?lat=" + new Double(latitude).toString()
            + "&lon=" + new Double(longitude).toString()
            + "&radius=" + new Integer(radius).toString()
            + "&filters=" + new Integer(filters).toString();

        String url = getUrl() + queryParameters;

        HttpRequestBase result = new HttpGet(url);

        result.setHeader("Accept", "*/*");
        return result;
    }


    public HttpRequestBase getHttpRequestNew() {
        Authenticater auther = new Authenticater();
        // The POST body carries only latitude, longitude and radius from this object; network id
        // and the filter fields are not passed, and the last two arguments are the same for every
        // request.
        String params = ParamFactory.getFetchPoiParam(latitude, longitude, radius, 0, 100);
        String url = Proxyer.serverPOIURL;
        String authHeader, authValue;
        HttpPost result = new HttpPost(url);

        // When ParamFactory returns null the POST is sent with no body.
        if (params != null) {
            try {
                result.setEntity(new ByteArrayEntity(params.getBytes("utf-8")));
            } catch (Exception e) {
            }
        }

        authHeader = auther.getAuthHeader();
        authValue = auther.getAuthValue();
        // The header is added only when Authenticater supplies both a name and a value; otherwise
        // the request goes out without it.
        if (authHeader != null && authValue != null) {
            result.addHeader(authHeader, authValue);
        }

        return result;
    }

}
