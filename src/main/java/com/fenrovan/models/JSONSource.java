/*
 * Adapts one org.json JSONObject to both source interfaces, so ModelFactory reads and writes JSON
 * models through the same wrapper. Every call goes straight to the wrapped object under the given
 * key, so the caller's object is changed in place; getters throw JSONException when a key is
 * missing or cannot be coerced.
 */
package com.fenrovan.models;

import com.fenrovan.util.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONSource implements SerializationSource, DeserializationSource {

    private JSONObject json;

    public JSONSource(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean hasField(String name) {
        return json.has(name);
    }

    @Override
    public String getString(String name) throws Exception {
        String value = json.getString(name);
        // org.json renders a JSON null as the text null through getString, so that value and a
        // real string reading null both come back as Java null.
        if (value.compareTo("null") == 0) value = null;
        return value;
    }

    @Override
    public boolean getBoolean(String name) throws Exception {
        return json.getBoolean(name);
    }

    @Override
    public int getInt(String name) throws Exception {
        return json.getInt(name);
    }

    @Override
    public double getDouble(String name) throws Exception {
        return json.getDouble(name);
    }

    @Override
    public Date getDate(String name) throws Exception {
        return DateUtils.ISO8601toDate(json.getString(name));
    }

    @Override
    public JSONObject getJSONObject(String name) throws Exception {
        return json.getJSONObject(name);
    }

    @Override
    public JSONArray getJSONArray(String name) throws Exception {
        return json.getJSONArray(name);
    }

    public void putString(String name, String value) throws Exception {
        json.put(name, value);
    }

    public void putBoolean(String name, boolean value) throws Exception {
        json.put(name, value);
    }

    public void putInt(String name, Integer value) throws Exception {
        json.put(name, value);
    }

    public void putDouble(String name, Double value) throws Exception {
        json.put(name, value);
    }

    public void putDate(String name, Date date) throws Exception {
        // Dates are written as ISO 8601 text via DateUtils, the same text getDate parses back.
        json.put(name, DateUtils.dateToISO8601(date));
    }

    public void putJSONObject(String name, JSONObject child) throws Exception {
        json.put(name, child);
    }

    public void putJSONArray(String name, JSONArray array) throws Exception {
        json.put(name, array);
    }

}
