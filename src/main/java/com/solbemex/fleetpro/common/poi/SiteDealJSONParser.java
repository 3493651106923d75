/*
 * Converts deal JSON into SiteDeal objects. JSON2SiteDealList reads the array under "dealList" and
 * turns each element into a deal with JSON2SiteDeal. Each field is set only when its key is
 * present, and a value of the wrong type makes the whole deal null.
 */
package com.solbemex.fleetpro.common.poi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteDealJSONParser {
	
	public static final String KEY_DEAL_LIST = "dealList"; 
	
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "dealName";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESC = "description";
	private static final String KEY_ICON_URL = "iconUrl";	
	private static final String KEY_DETAIL_URL = "detailUrl";
	private static final String KEY_START_TIME = "startTime";
	private static final String KEY_END_TIME = "endTime";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_IS_BRAND = "isBrandDeal";
	
	/**
	 * Absent keys leave the SiteDeal's own defaults. Any exception, such as "id":"abc" failing
	 * getInt, discards the partly filled deal and returns null.
	 */
	public static SiteDeal JSON2SiteDeal(JSONObject src) {
		SiteDeal deal = null;
		
		try {
			deal = new SiteDeal();
			
			if (src.has(KEY_ID))
				deal.setId(src.getInt(KEY_ID));
				
			if (src.has(KEY_NAME))
				deal.setName(src.getString(KEY_NAME));
			
			if (src.has(KEY_TITLE))
				deal.setTitle(src.getString(KEY_TITLE));
			
			if (src.has(KEY_DESC))
				deal.setDesc(src.getString(KEY_DESC));

			if (src.has(KEY_ICON_URL))
				deal.setIconUrl(src.getString(KEY_ICON_URL));
			
			if (src.has(KEY_DETAIL_URL))
				deal.setDetailUrl(src.getString(KEY_DETAIL_URL));
			
			if (src.has(KEY_START_TIME))
				deal.setStartTime(src.getLong(KEY_START_TIME));
			
			if (src.has(KEY_END_TIME))
				deal.setEndTime(src.getLong(KEY_END_TIME));
			
			if (src.has(KEY_ACTIVE))
				deal.setActive(src.getBoolean(KEY_ACTIVE));
			
			if (src.has(KEY_IS_BRAND))
				deal.setIsBrandDeal(src.getBoolean(KEY_IS_BRAND));
			
		} catch (Exception e) {
			deal = null;
		}

		return deal;
	}
	
	/**
	 * Never returns null. A missing "dealList" yields an empty list. A failed element conversion
	 * adds a null entry, so if the second of three elements fails, index 1 is null. An element
	 * that is not an object stops the loop and returns the deals gathered so far.
	 */
	public static ArrayList<SiteDeal> JSON2SiteDealList(JSONObject src) {
		ArrayList<SiteDeal> deals = new ArrayList<SiteDeal>();

		try {
			JSONArray array = src.getJSONArray(KEY_DEAL_LIST);
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					deals.add(SiteDealJSONParser.JSON2SiteDeal(array.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			// just catch.
		}

		return deals;
	}
}
