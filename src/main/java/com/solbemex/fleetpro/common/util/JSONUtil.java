package com.solbemex.fleetpro.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON text piece by piece. format(k, v) gives "k":v (a String value quoted and escaped, a
 * null one as null); the ...And forms add a trailing comma. Array items and object bodies are
 * passed in as ready JSON text.
 */
public class JSONUtil {

    private static String key(String key) {
        return JSONObject.quote(key) + ":";
    }

    public static String format(String key, String value) {
        return key(key) + (value == null ? "null" : JSONObject.quote(value));
    }

    public static String format(String key, long value) {
        return key(key) + value;
    }

    public static String format(String key, double value) {
        return key(key) + value;
    }

    // {body}
    public static String format(String body) {
        return "{" + body + "}";
    }

    public static String formatAnd(String key, String value) {
        return format(key, value) + ",";
    }

    public static String formatAnd(String key, long value) {
        return format(key, value) + ",";
    }

    public static String formatAnd(String key, double value) {
        return format(key, value) + ",";
    }

    // "k":[items], items already quoted and comma-joined
    public static String formatArray(String key, String items) {
        return key(key) + "[" + (items == null ? "" : items) + "]";
    }

    public static String formatArrayAnd(String key, String items) {
        return formatArray(key, items) + ",";
    }

    // "k":{body}
    public static String formatSuper(String key, String body) {
        return key(key) + "{" + body + "}";
    }

    public static String formatSuperAnd(String key, String body) {
        return formatSuper(key, body) + ",";
    }

    // first followed by every item of second; first is changed and returned
    public static JSONArray combineJsonArray(JSONArray first, JSONArray second) {
        for (int i = 0; i < second.length(); i++) {
            first.put(second.opt(i));
        }
        return first;
    }
}
