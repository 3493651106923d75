/*
 * Turns a JSON array of objects, each holding a key field and a value field, into a HashMap, with
 * variants for Integer→Integer, Integer→String and String→String maps. String inputs are first
 * parsed into a JSONArray, and the Integer→String JSONArray overloads turn the array back into
 * text to reuse the string path. Elements missing either field are skipped. Any exception (bad
 * JSON, a non-object element, a value that can't be converted) ends the loop quietly and returns
 * the entries gathered so far.
 */
package com.solbemex.fleetpro.common.account.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyValuePairParser {
	/**
	 * 
	 * @param jsonStr
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<Integer, Integer> parseIntegerIntegerPair(String jsonStr) {
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		try {
			// org.json's getInt also converts numeric strings, so both "61" and 61 read as the
			// integer 61.
			JSONArray array = new JSONArray(jsonStr);
			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					// A non-object element throws ClassCastException here, and the catch below
					// ends the whole parse with a partial map.
					JSONObject jo = (JSONObject) array.get(n);
					if (jo.has("key") && jo.has("value")) {
						Integer key = jo.getInt("key");
						Integer value = jo.getInt("value");

						// Later duplicates overwrite earlier ones:
						// [{"key":1,"value":2},{"key":1,"value":3}] gives {1=3}.
						result.put(key, value);
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * 
	 * @param array
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<Integer, Integer> parseIntegerIntegerPair(JSONArray array, String kString, String vString) {
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		try {
			// A null array yields an empty map instead of throwing.
			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					JSONObject jo = (JSONObject) array.get(n);
					if (jo.has(kString) && jo.has(vString)) {
						Integer key = jo.getInt(kString);
						Integer value = jo.getInt(vString);

						result.put(key, value);
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 
	 * @param jsonStr
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<Integer, String> parseIntegerStringPair(String jsonStr) {
		// Uses the default field names "key" and "value".
		return parseIntegerStringPair(jsonStr, "key", "value");
	}
	
	public static HashMap<Integer, String> parseIntegerStringPair(String jsonStr, String kString, String vString) {
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try {
			JSONArray array = new JSONArray(jsonStr);
			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					JSONObject jo = (JSONObject) array.get(n);
					if (jo.has(kString) && jo.has(vString)) {
						Integer key = jo.getInt(kString);
						String value = jo.getString(vString);

						result.put(key, value);
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * 
	 * @param array
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<String, String> parseStringPair(JSONArray array) {
		return parseStringPair(array, "key", "value");
	}
	
	public static HashMap<String, String> parseStringPair(JSONArray array, String kString, String vString) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			if (array != null) {
				for (int n = 0; n < array.length(); n++) {
					JSONObject jo = (JSONObject) array.get(n);
					if (jo.has(kString) && jo.has(vString)) {
						String key = jo.getString(kString);
						String value = jo.getString(vString);

						result.put(key, value);
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 
	 * @param array
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<Integer, String> parseIntegerStringPair(JSONArray array, String kString, String vString) {
		return parseIntegerStringPair(array.toString(), kString, vString);
	}
	
	/**
	 * 
	 * @param array
	 *            { "key": "61", "value": "61" },
	 * @return
	 */
	public static HashMap<Integer, String> parseIntegerStringPair(JSONArray array) {
		// Goes through the array's text form so it can reuse the string parser with the default
		// field names.
		return parseIntegerStringPair(array.toString());
	}

}
