package com.solbemex.fleetpro.common.tasks.autocomplete;

import com.solbemex.fleetpro.common.poi.model.GetLocationTask;
import com.solbemex.fleetpro.common.tasks.model.Address;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place lookups for the job address, through the geocoding service GetLocationTask uses. Both calls
 * block, so they must run off the UI thread.
 */
public class AutoCompleteRequest {

	/**
	 * The formatted addresses of every match, in the service's order. Empty on no match or any
	 * error.
	 */
	public static ArrayList<String> autocomplete(String input) {
		ArrayList<String> resultList = new ArrayList<String>();
		JSONArray results = geocode(input);

		if (results != null) {
			for (int i = 0; i < results.length(); i++) {
				String address = results.optJSONObject(i) != null ? results.optJSONObject(i).optString("formatted_address", null) : null;
				if (address != null) {
					resultList.add(address);
				}
			}
		}
		return resultList;
	}

	/**
	 * The first match as an Address (formatted address and location), or null on no match or any
	 * error.
	 */
	public static Address searchPlaces(String input) {
		Address address = null;
		JSONArray results = geocode(input);

		try {
			if (results != null && results.length() > 0) {
				JSONObject first = results.getJSONObject(0);
				JSONObject location = first.getJSONObject("geometry").getJSONObject("location");
				address = new Address(first.getString("formatted_address"), location.getDouble("lat"),
						location.getDouble("lng"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * The "results" array of a geocode request for the text, or null when the text is empty, the
	 * response is not 200 or its status is not OK.
	 */
	private static JSONArray geocode(String input) {
		JSONArray results = null;

		if (input == null || input.trim().length() == 0) {
			return null;
		}
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(GetLocationTask.GEOCODING_API_URL_V3
					+ URLEncoder.encode(input.trim(), "UTF-8") + "&sensor=false");
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
				if (GetLocationTask.STATUS_OK.equals(json.optString("status"))) {
					results = json.getJSONArray("results");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return results;
	}
}
