/*
 * Converts a vehicles-used value between a stored string and a list of ids. parseVehiclesUsed
 * reads a JSON array of objects or plain strings, or an object holding a VehiclesUsed array, and
 * toJson writes the ids back as a plain string array. wrapAsJsonArray turns a non-JSON string into
 * a one-element array, and addFirstUnique moves or inserts an id at the front of the list.
 */
package com.solnonia.drivertraq.certify;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesUsedUtil {

    public static String wrapAsJsonArray(String raw) {
        if (isJsonObject(raw) || isJsonArray(raw)) {
            return raw; // already valid JSON
        } else {
            List<String> newList = new ArrayList<>();
            newList.add(raw);
            return toJson(newList);
        }
    }

    public static List<String> addFirstUnique(List<String> list, String element) {
        // A null or blank element leaves the list unchanged and returns the same instance.
        if (element == null || TextUtils.isEmpty(element.trim())) {
            return list; // Do nothing
        }
        // Removing first keeps a single copy; for example, [A, B] with B added gives [B, A].
        if (list.contains(element)) {
            list.remove(element);
        }
        list.add(0, element);
        return list;
    }

    // ---- Helpers ----
    private static boolean isJsonObject(String str) {
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) { return false; }
    }

    private static boolean isJsonArray(String str) {
        try {
            new JSONArray(str);
            return true;
        } catch (JSONException e) { return false; }
    }

    public static List<String> parseVehiclesUsed(String raw) {
        List<String> list = null;

        // raw must not be null. Blank input yields an empty list, while malformed JSON leaves the
        // result null.
        if (TextUtils.isEmpty(raw.trim())) {
            list = new ArrayList<>();
        } else {
            try {
                JSONArray array = isJsonObject(raw)
                        ? new JSONObject(raw).getJSONArray("VehiclesUsed")
                        : new JSONArray(raw);

                list = parseIds(array);
            } catch (JSONException e) {
                // leave null
                Log.e("VehiclesUsedUtil", "Error parsing JSON", e);
            }
        }
        return list;
    }

    private static List<String> parseIds(JSONArray array) {
        List<String> ids = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            // A non-object entry such as "V12" is kept as its string form, and an object without
            // an id adds an empty string.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                ids.add(obj.optString("id"));
            } else {
                ids.add(array.optString(i)); // maybe array of plain strings
            }
        }
        return ids;
    }

    public static String toJson(List<String> ids) {
        return new JSONArray(ids).toString();
    }
}
