/*
 * Reads model fields from the current row of an Android Cursor by column name, reversing the
 * encodings SQLContentSource writes. Each getter resolves the column index on every call, and the
 * cursor must already be positioned on a row.
 */
package com.fenrovan.models;

import android.database.Cursor;

import com.fenrovan.util.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLCursorSource implements DeserializationSource {

    private Cursor cursor;

    public SQLCursorSource(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean hasField(String name) {
        // getColumnIndex returns -1 for an unknown column, so any index of zero or more means the
        // column is present.
        return cursor.getColumnIndex(name) > -1;
    }

    @Override
    public String getString(String name) throws Exception {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Override
    public boolean getBoolean(String name) throws Exception {
        // Only a stored 1 is true; 0 or 2 both give false.
        return cursor.getInt(cursor.getColumnIndex(name)) == 1;
    }

    @Override
    public int getInt(String name) throws Exception {
        return cursor.getInt(cursor.getColumnIndex(name));
    }

    @Override
    public double getDouble(String name) throws Exception {
        return cursor.getDouble(cursor.getColumnIndex(name));
    }

    @Override
    public Date getDate(String name) throws Exception {
        return DateUtils.ISO8601toDate(cursor.getString(cursor.getColumnIndex(name)));
    }

    @Override
    public JSONObject getJSONObject(String name) throws Exception {
        // A null column yields a null result instead of a parse error; non-null text must be valid
        // JSON or the constructor throws JSONException.
        String s = cursor.getString(cursor.getColumnIndex(name));
        JSONObject json = null;
        if (s != null) {
            json = new JSONObject(s);
        }
        return json;
    }

    @Override
    public JSONArray getJSONArray(String name) throws Exception {
        String s = cursor.getString(cursor.getColumnIndex(name));
        JSONArray json = null;
        if (s != null) {
            json = new JSONArray(s);
        }
        return json;
    }

}
