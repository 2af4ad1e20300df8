package com.fenrovan.spot.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MultiValueList detail value: the selected values as a JSON object keyed by
 * their position in the list ({"0": "pothole", "2": "sidewalk"}).
 */
public class HashedJSONList {

    private JSONObject json;

    public HashedJSONList() {
        this.json = new JSONObject();
    }

    public HashedJSONList(JSONObject json) {
        this.json = (json != null) ? json : new JSONObject();
    }

    public void setStringValue(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Only thrown for a null key
        }
    }

    /**
     * Returns the selected values.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!json.isNull(key)) {
                values.add(json.optString(key));
            }
        }
        return values;
    }

    public JSONObject getJSON() {
        return json;
    }

}
