/*
 * Keyed write access used by ModelFactory.serialize, implemented by JSONSource and
 * SQLContentSource; each put stores one value under a field or prefixed column name, and boxed
 * numeric parameters let nulls through.
 */
package com.fenrovan.models;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SerializationSource {

    public void putString(String name, String value) throws Exception;

    public void putBoolean(String name, boolean value) throws Exception;

    public void putInt(String name, Integer value) throws Exception;

    public void putDouble(String name, Double value) throws Exception;

    public void putDate(String name, Date date) throws Exception;

    public void putJSONObject(String name, JSONObject json) throws Exception;

    public void putJSONArray(String name, JSONArray array) throws Exception;

}
