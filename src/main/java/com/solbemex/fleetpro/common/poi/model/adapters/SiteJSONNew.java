package com.solbemex.fleetpro.common.poi.model.adapters;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.GasPriceList;

import java.util.ArrayList;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All "site-based" search methods (e.g. geo-locaion, site id, address, etc) return site data
 * in the same format. This static class provides that "site service" POJO <-> JSON conversion.
 */
public class SiteJSONNew {

	/**
	 * Network ids for the site networks. Nothing in this class reads them, and site2JSON writes
	 * the site's own network type under "network".
	 */
	private static final int CFN_NETWORK_ID = 2;
	private static final int FLEETWIDE_NETWORK_ID = 0;
	private static final int FUELMAN_NETWORK_ID = 1;
	private static final int UNKNWOWN_NETWORK_ID = 3;

	private static final String ID_PROPERTY_NAME = "siteId";
	private static final String NAME_PROPERTY_NAME = "name";
	private static final String LAT_PROPERTY_NAME = "lat";
	private static final String LON_PROPERTY_NAME = "lon";
	private static final String CITY_PROPERTY_NAME = "city";
	private static final String PHONE_PROPERTY_NAME = "phone";

	private static final String ZIP_PROPERTY_NAME = "zip";

	private static final String HAS_DEAL_PROPERTY_NAME = "activeDeal";

	private static final String PRICE_PROPERTY_NAME = "price";

	private static final String BRAND_PROPERTY_NAME = "brand";

	private static final String ADDRESS_PROPERTY_NAME = "street";
	private static final String DISTANCE_PROPERTY_NAME = "distance";
	private static final String STATE_PROVINCE_PROPERTY_NAME = "state";

	private static final String SITES_ARRAY_NAME = "siteList";

	/**
	 * Converts JSON data into a POJO instance.
	 *
	 * @param src The source JSON data.
	 * @return The POJO, or null if the JSON data could not be read.
	 */

	@SuppressWarnings("unchecked")

	protected static CFNSite JSON2Site(JSONObject src) {
		CFNSite siteBuffer;
		// Every key is optional and a missing one leaves that field at the CFNSite default. A key
		// that is present but of the wrong type throws, and the whole site becomes null rather
		// than partly filled.
		try {
			siteBuffer = new CFNSite();
			if (src.has(ID_PROPERTY_NAME))
				siteBuffer.setId(src.getInt(ID_PROPERTY_NAME));
			if (src.has(NAME_PROPERTY_NAME))
				siteBuffer.setName(src.getString(NAME_PROPERTY_NAME));
			if (src.has(ADDRESS_PROPERTY_NAME)) {
				// capitalizeFully also lowercases the rest of each word, so "MAIN ST" becomes
				// "Main St"; city gets the same treatment, while state and brand are kept as sent.
				String street = WordUtils.capitalizeFully(src.getString(ADDRESS_PROPERTY_NAME));
				siteBuffer.setAddress(street);
			}
			if (src.has(CITY_PROPERTY_NAME)) {
				siteBuffer.setCity(WordUtils.capitalizeFully(src.getString(CITY_PROPERTY_NAME)));
			}
			if (src.has(STATE_PROVINCE_PROPERTY_NAME))
				siteBuffer.setState(src.getString(STATE_PROVINCE_PROPERTY_NAME));
			if (src.has(PHONE_PROPERTY_NAME))
				siteBuffer.setPhoneNumber(src.getString(PHONE_PROPERTY_NAME));
			if (src.has(LAT_PROPERTY_NAME))
				siteBuffer.setLatitude(src.getDouble(LAT_PROPERTY_NAME));
			if (src.has(LON_PROPERTY_NAME))
				siteBuffer.setLongitude(src.getDouble(LON_PROPERTY_NAME));
			if (src.has(ZIP_PROPERTY_NAME))
				siteBuffer.setZip(src.getString(ZIP_PROPERTY_NAME));
			if (src.has(PRICE_PROPERTY_NAME))
			{
				// "price" must be a nested object; any other value type throws and drops the whole
				// site.
				JSONObject prices = src.getJSONObject(PRICE_PROPERTY_NAME);
                siteBuffer.setGasPrice(new GasPriceList(prices));
			}
			if (src.has(HAS_DEAL_PROPERTY_NAME))
				siteBuffer.setHasDeal(src.getBoolean(HAS_DEAL_PROPERTY_NAME));
			if (src.has(BRAND_PROPERTY_NAME))
				siteBuffer.setBrand(src.getString(BRAND_PROPERTY_NAME));
			if (src.has(DISTANCE_PROPERTY_NAME))
				siteBuffer.setDistanceFromSearchPoint(src.getDouble(DISTANCE_PROPERTY_NAME));
		} catch (JSONException e) {
			siteBuffer = null;
		}
		return siteBuffer;
	}

	/**
	 * Converts POJO instance into JSON data.
	 *
	 * @param site The source POJO instance.
	 * @return The JSON data.
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject site2JSON(CFNSite site) {
		JSONObject object;
		// Every field is written, even unset ones. "network" is written but JSON2Site never reads
		// it, so the network type does not survive a round trip. Any exception gives null instead
		// of a partial object.
		try {
			object = new JSONObject();
			object.put(ADDRESS_PROPERTY_NAME , site.getAddress());
			object.put(BRAND_PROPERTY_NAME, site.getBrand());
			object.put(CITY_PROPERTY_NAME, site.getCity());
			object.put(DISTANCE_PROPERTY_NAME, site.getDistanceFromSearchPoint());
			object.put(ID_PROPERTY_NAME, site.getId());
			object.put(LAT_PROPERTY_NAME, site.getLatitude());
			object.put(LON_PROPERTY_NAME, site.getLongitude());
			object.put(NAME_PROPERTY_NAME, site.getName());
			object.put("network", site.getNetworkType());
			object.put(PHONE_PROPERTY_NAME, site.getPhoneNumber());
			object.put(STATE_PROVINCE_PROPERTY_NAME, site.getState());
			object.put(ZIP_PROPERTY_NAME, site.getZip());
			// The price key is left out entirely when there is no price, matching JSON2Site's
			// optional read.
			if (site.hasGasPrice()) {
                object.put(PRICE_PROPERTY_NAME, site.getGasPriceList().toJSON());
            }
			object.put(HAS_DEAL_PROPERTY_NAME, site.hasDeal());
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * Converts JSON data into an array of POJO instances. It is assumed that "site" collection is nested.
	 *
	 * @param src The source JSON data.
	 * @return The POJO instances.
	 */
	@SuppressWarnings("unchecked")

	protected static ArrayList<CFNSite> JSON2SiteList(JSONObject src) {
		ArrayList<CFNSite> sites = new ArrayList<CFNSite>();
		try {
			// Expects {"result": {"siteList": [...]}}. A missing or wrongly typed "result" or
			// "siteList" throws, and the empty list is returned.
			JSONObject response = src.getJSONObject("result");
			JSONArray JSONSites = response.getJSONArray(SITES_ARRAY_NAME);
			if (JSONSites != null) {
				for (int i = 0; i < JSONSites.length(); i++) {
					// A site that fails to parse is still added as null; an element that is not an
					// object, such as a null entry, is skipped, so the sites after it are still read.
					JSONObject siteObject = JSONSites.optJSONObject(i);
					if (siteObject == null)
						continue;
					CFNSite siteBuffer = JSON2Site(siteObject);
					sites.add(siteBuffer);
				}
			}
		} catch (Exception e) {
			// Errors are only logged; sites read before the failure stay in the returned list.
			e.printStackTrace();
		}
		return sites;
	}

	/**
	 * Converts array of POJO instances into JSON data.
	 *
	 * @param sites The source POJO instances.
	 * @return The JSON data.
	 */
	@SuppressWarnings("unchecked")
	protected static JSONObject siteList2JSON(ArrayList<CFNSite> sites) {
		JSONObject object;
		try {
			object = new JSONObject();
			JSONObject root = new JSONObject();
			object.put("result", root);
			JSONArray array = new JSONArray();
			// For a null or empty list the "siteList" key is omitted, giving {"result":{}}, which
			// JSON2SiteList reads back as an empty list.
			if (sites != null && sites.size() > 0) {
				root.put(SITES_ARRAY_NAME, array);
				for (CFNSite site : sites)
					array.put(SiteJSONNew.site2JSON(site));
			}
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

}
