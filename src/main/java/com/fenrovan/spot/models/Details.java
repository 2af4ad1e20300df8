package com.fenrovan.spot.models;

import com.fenrovan.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a report: a JSON object of detail name to value. Dates are kept as
 * ISO 8601 strings and MultiValueList values as HashedJSONList objects.
 */
public class Details {

    private JSONObject json;

    public Details() {
        this.json = new JSONObject();
    }

    public Details(JSONObject json) {
        this.json = (json != null) ? json : new JSONObject();
    }

    public JSONObject getJSON() {
        return json;
    }

    public boolean has(String name) {
        return json.has(name) && !json.isNull(name);
    }

    //region Getters

    /**
     * @return the value as a string, or "" if there is none.
     */
    public String getStringValue(String name) {
        if (!has(name)) {
            return "";
        }
        return json.optString(name, "");
    }

    /**
     * @return the value as an integer, or -1 if there is none (or it is not a number).
     */
    public int getIntegerValue(String name) {
        if (!has(name)) {
            return -1;
        }
        return json.optInt(name, -1);
    }

    public boolean getBooleanValue(String name) {
        return json.optBoolean(name, false);
    }

    /**
     * @return the date, or null if there is none (or it is not an ISO 8601 date).
     */
    public Date getDateValue(String name) {
        if (!has(name)) {
            return null;
        }
        try {
            return DateUtils.ISO8601toDate(json.optString(name));
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getJSONObject(String name) {
        return json.optJSONObject(name);
    }

    //endregion

    //region Setters

    public void setStringValue(String name, String value) {
        put(name, value);
    }

    public void setIntegerValue(String name, int value) {
        put(name, value);
    }

    public void setBooleanValue(String name, boolean value) {
        put(name, value);
    }

    public void setDateValue(String name, Date value) {
        put(name, (value != null) ? DateUtils.dateToISO8601(value) : null);
    }

    public void setJSONObject(String name, JSONObject value) {
        put(name, value);
    }

    private void put(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // Only thrown for a null name
        }
    }

    //endregion

    /**
     * @return the value of a detail as shown to a person: list values by their labels,
     * booleans as Yes/No and dates in the device's format.
     */
    public String getFormattedValue(String name, DetailDefinition definition) {
        if (!has(name)) {
            return null;
        }
        String kind = definition.getKind();
        if ("Boolean".equalsIgnoreCase(kind)) {
            return getBooleanValue(name) ? "Yes" : "No";
        } else if ("DateTime".equalsIgnoreCase(kind)) {
            Date date = getDateValue(name);
            if (date != null) {
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
            }
        } else if ("SingleValueList".equalsIgnoreCase(kind)) {
            List<String> values = new ArrayList<String>();
            values.add(getStringValue(name));
            return DetailDefinition.getFormattedValues(values, DetailDefinition.getValuesAndLabels(definition.getValues(), definition.getLabels()));
        } else if ("MultiValueList".equalsIgnoreCase(kind)) {
            List<String> values = new ArrayList<String>();
            Object value = json.opt(name);
            if (value instanceof JSONObject) {
                values = new HashedJSONList((JSONObject) value).getValues();
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            } else {
                values.add(getStringValue(name));
            }
            return DetailDefinition.getFormattedValues(values, DetailDefinition.getValuesAndLabels(definition.getValues(), definition.getLabels()));
        }
        return getStringValue(name);
    }

}
