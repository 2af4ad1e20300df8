/*
 * Keyed read access used by ModelFactory.deserialize, implemented by JSONSource and
 * SQLCursorSource; callers check hasField before calling the typed getters, which may throw.
 */
package com.fenrovan.models;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DeserializationSource {

    public boolean hasField(String name);

    public String getString(String name) throws Exception;

    public boolean getBoolean(String name) throws Exception;

    public int getInt(String name) throws Exception;

    public double getDouble(String name) throws Exception;

    public Date getDate(String name) throws Exception;

    public JSONObject getJSONObject(String name) throws Exception;

    public JSONArray getJSONArray(String name) throws Exception;

}
