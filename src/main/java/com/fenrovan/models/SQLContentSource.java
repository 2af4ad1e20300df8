/*
 * Writes model fields into an Android ContentValues keyed by column name, encoding each type as a
 * value SQLite can store; SQLCursorSource reads the same encodings back from a cursor row.
 */
package com.fenrovan.models;

import android.content.ContentValues;

import com.fenrovan.util.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLContentSource implements SerializationSource {

    private ContentValues values;

    public SQLContentSource(ContentValues values) {
        this.values = values;
    }

    @Override
    public void putString(String name, String value) throws Exception {
        values.put(name, value);
    }

    @Override
    public void putBoolean(String name, boolean value) throws Exception {
        // Booleans become 1 or 0, matching SQLCursorSource, which treats only 1 as true.
        values.put(name, value ? 1 : 0);
    }

    @Override
    public void putInt(String name, Integer value) throws Exception {
        values.put(name, value);
    }

    @Override
    public void putDouble(String name, Double value) throws Exception {
        values.put(name, value);
    }

    @Override
    public void putDate(String name, Date date) throws Exception {
        // Dates and JSON values are stored as text, and a null value is put as an explicit null
        // rather than left out.
        values.put(name, date != null ? DateUtils.dateToISO8601(date) : null);
    }

    @Override
    public void putJSONObject(String name, JSONObject json) throws Exception {
        values.put(name, json != null ? json.toString() : null);
    }

    @Override
    public void putJSONArray(String name, JSONArray array) throws Exception {
        values.put(name, array != null ? array.toString() : null);
    }

}
