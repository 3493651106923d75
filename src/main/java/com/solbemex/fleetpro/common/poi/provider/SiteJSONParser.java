/*
 * Converts a JSON response into site objects kept in a reusable list, which each call to parse
 * replaces.
 */
package com.solbemex.fleetpro.common.poi.provider;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.adapters.SiteJSONFactory;

import java.util.ArrayList;

import org.json.JSONObject;

public class SiteJSONParser {
	private static final String SITES_ARRAY_NAME = "Sites";

	private ArrayList<CFNSite> sites = new ArrayList<CFNSite>(10);

	public ArrayList<CFNSite> getSites() {
		return sites;
	}

	public boolean parse(JSONObject JSONContent) {
		Boolean result = false;
		
		try {
			sites.clear();

			// Handle site fetches.
			sites.addAll(SiteJSONFactory.JSON2SiteList(JSONContent));

			result = true;
		}catch (Exception e) {
			// Clearing again drops any sites added before the failure, so a false return leaves an
			// empty list.
			sites.clear();
		}
		
		return result.booleanValue();
	}
}
