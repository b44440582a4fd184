/*
 * Wraps org.json lookups so that a bad response yields a fallback value instead of an exception.
 * getObject turns the raw text into the JSONObject the readers take, and every reader also accepts
 * the null that getObject returns on failure.
 */
package com.elnemex.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient readers of the server's JSON: none throws. getString never returns null (a JSON null
 * reads "null", a missing key ""), getInt reads numeric strings and gives -1 for a missing key,
 * getBoolean takes true, 1 and "1".
 */
public class JSONParser {

    public static JSONObject getObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            PLog.d("JSONParser.getObject: " + e.getMessage());
            return null;
        }
    }

    public static String getString(JSONObject o, String key) {
        if (o == null || !o.has(key))
            return "";
        // has() is true for a key holding JSON null, so isNull tells that case apart and maps it
        // to the text "null".
        return o.isNull(key) ? "null" : o.optString(key, "");
    }

    public static int getInt(JSONObject o, String key) {
        if (o == null)
            return -1;
        return o.optInt(key, -1);
    }

    public static boolean getBoolean(JSONObject o, String key) {
        if (o == null)
            return false;
        String value = o.optString(key, "");
        // A JSON true or 1 prints as one of these two strings; false, 0, 2, "yes" and a missing
        // key all give false.
        return value.equals("true") || value.equals("1");
    }

    public static JSONArray getArray(JSONObject o, String key) {
        return o == null ? null : o.optJSONArray(key);
    }
}
