/*
 * Looks up a place name off the main thread and hands the result to a callback. doInBackground
 * first asks the Android Geocoder for one match and only if that yields nothing, and the task is
 * not cancelled, queries the Google geocoding web service and parses its JSON in parseResult. The
 * result is a two-slot array in which only slot 0 is ever filled, and a miss leaves it null.
 * onPostExecute passes the array to the callback when one was given.
 */
package com.solbemex.fleetpro.common.poi.model;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.solbemex.fleetpro.common.MobileNowApp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes place-name strings as input, reports no progress, and produces an Address array.
 */
public class GetLocationTask extends AsyncTask<String, Void, Address[]> {
	public static final String GEOCODING_API_URL_V3 = "https://maps.googleapis.com/maps/api/geocode/json?address=";
	
    private GetLocationCallback callback;
    /**
     * Holds the most recently parsed service response; parseResult sets it and then reads from it.
     */
    JSONObject jsonObject;
    
	/**
	 * Values of the service's "status" field; parseResult only checks for STATUS_OK and returns
	 * null for every other status.
	 */
	public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";


    public GetLocationTask(GetLocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null for a null name, an empty result list or any exception from the Geocoder; at
     * most one match is requested.
     */
    private Address getFromLocationName_Geocoder(String locationName) {
    	Address addr = null;
        if (locationName != null) {
        	try {
                Geocoder fwdGeocoder = new Geocoder(MobileNowApp.getInstance(), Locale.US);
				List<Address> addressResult  = fwdGeocoder.getFromLocationName(locationName, 1);
				if (addressResult != null && !addressResult.isEmpty()) {
					addr = addressResult.get(0);
				}
			} catch (Exception e) {
			}
        }
        return addr;
    }

	private Address getFromLocationName_Mapserver(String locationName){
		Address addr = null;
		HttpClient client = new DefaultHttpClient();
		try{
			// The name is URL-encoded, spaces as %20, and ", USA" is appended before the query is sent.
			String qs = GEOCODING_API_URL_V3+URLEncoder.encode(locationName, "UTF-8").replace("+", "%20")+",%20USA&sensor=false";
	        // For "Boston MA" the query ends in address=Boston%20MA,%20USA&sensor=false.
	        HttpGet httpGet = new HttpGet(qs);
	        StringBuilder stringBuilder = new StringBuilder();
			HttpResponse mapResponse = client.execute(httpGet);
			// Any status other than 200 skips parsing, so the method returns null.
			if (mapResponse.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = mapResponse.getEntity();
	            InputStream stream = entity.getContent();
	            try {
	                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
	                int b;
	                // Reads the body one UTF-8 character at a time until end of stream.
	                while ((b = reader.read()) != -1) {
	                    stringBuilder.append((char) b);
	                }
	            } finally {
	                stream.close();
	            }
	            addr = parseResult(stringBuilder.toString());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Runs on every path, including failures, so the client's connections are released.
			client.getConnectionManager().shutdown();
		}

		return addr;
	}

	@Override
    protected Address[] doInBackground(String... params) {
        // Only the first name passed to execute is used.
        String locationName = params[0];
    	Address addr = null;
    	// Two slots are allocated, but only index 0 is ever set.
    	Address[] result = new Address[2];

        if (!isCancelled()) {
        	addr = getFromLocationName_Geocoder(locationName);
        	if (addr != null) {
                result[0] = addr;
            } else {
            	// Checking cancellation between the two lookups avoids the network request once
            	// the task has been cancelled.
            	if(!isCancelled()){
            		addr = getFromLocationName_Mapserver(locationName);
            	}else {
            		return result;
            	}
         	
        		if(addr != null){
        			result[0] = addr;
        		}
            }
        }
        return result;
    }

	/**
	 * Builds an Address from the first entry in "results": the locality, state and country come
	 * from its address components, and the position comes from geometry.location. Each part is
	 * wrapped in its own try, so a missing part leaves those fields unset without discarding the
	 * rest.
	 */
	private Address parseResult(String strJson){
		Address addr = null;
		try {
			this.jsonObject = new JSONObject(strJson);
			String status = this.jsonObject.getString("status");
			if (!STATUS_OK.equals(status)) {
				return null;
			}
			addr = new Address(Locale.getDefault());
		
			try{
				JSONArray gloc = null;
				gloc = (JSONArray)this.jsonObject.get("results");
				JSONArray addrComp =  gloc.getJSONObject(0).getJSONArray("address_components");
				if (addrComp != null && addrComp.length() > 0) {
					for (int i = 0; i < addrComp.length(); i++) {
						JSONObject component =  (JSONObject) addrComp.get(i);
					    JSONArray types =  (JSONArray) component.get("types");
					   
					  	// Only the first entry of a component's types array decides where it goes;
					  	// a component typed ["locality","political"] sets the locality.
					  	if ("locality".equals(types.getString(0))) {
					  		addr.setLocality(component.getString("long_name"));
					    } else if ("administrative_area_level_1".equals(types.getString(0))) {
					    	addr.setAdminArea(component.getString("long_name"));
					    }else if ("country".equals(types.getString(0))) {
					    	addr.setCountryName(component.getString("long_name"));
					    }
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			// If geometry is missing, the exception is caught before setLatitude runs, so the
			// Address keeps no coordinates.
			Double lon = 0.0d;
			Double lat = 0.0d;
			
			try{
				lon = ((JSONArray)this.jsonObject.get("results")).getJSONObject(0)
				        .getJSONObject("geometry").getJSONObject("location")
				        .getDouble("lng");
				lat = ((JSONArray)this.jsonObject.get("results")).getJSONObject(0)
				        .getJSONObject("geometry").getJSONObject("location")
				        .getDouble("lat");			
			
				addr.setLatitude(lat);
				addr.setLongitude(lon);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return addr;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return addr;
	}
    /**
     * Runs on the main thread after doInBackground, passing the array through as is; nothing is
     * delivered if no callback was supplied.
     */
    @Override
    public void onPostExecute(Address[] addrs) {
        if (this.callback != null) {
            this.callback.queryCompleted(addrs);
        }
    }
}
