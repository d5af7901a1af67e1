package com.welletec.o7bridge;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the bridge saved as JSON.
 */
public class RLY {

    /** The strings of a JSON array, or null if the text is not one. */
    public static List<String> deserializeAsStringList(String json) {
        try {
            final JSONArray array = new JSONArray(json);
            // An empty array gives an empty list.
            final List<String> list = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException x) {
            // Malformed text, or JSON that is not an array, gives null rather than an empty list.
            return null;
        }
    }
}
