package com.fenrovan.spot.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One field of a service's detail_definitions, or a fixed field of the new report form.
 * JSON keys: name, kind (Boolean, DateTime, Number, SingleValueList, MultiValueList, String),
 * as (e.g. integer, text), label, required, hidden, default, max_length, and for the lists
 * values and labels (arrays of strings of the same length).
 */
public class DetailDefinition {

    private String name;
    private String kind;
    private String as;
    private String label;
    private boolean required;
    private boolean hidden;
    private Object defaultValue;
    private int maxLength;
    private String[] values;
    private String[] labels;

    public DetailDefinition(JSONObject json) {
        this.name = optString(json, "name");
        this.kind = optString(json, "kind");
        this.as = optString(json, "as");
        this.label = optString(json, "label");
        this.required = json.optBoolean("required", false);
        this.hidden = json.optBoolean("hidden", false);
        this.defaultValue = json.isNull("default") ? null : json.opt("default");
        this.maxLength = json.optInt("max_length", 0);
        this.values = toStringArray(json.optJSONArray("values"));
        this.labels = toStringArray(json.optJSONArray("labels"));
        if (this.label == null) {
            this.label = this.name;
        }
    }

    public DetailDefinition(String name, String kind, String as, String label, Boolean required, String[] values, String[] labels) {
        this.name = name;
        this.kind = kind;
        this.as = as;
        this.label = label;
        this.required = (required != null) && required;
        this.values = values;
        this.labels = labels;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /**
     * @return how the value is taken (e.g. "integer" for a Number, "text" for a long String), or "".
     */
    public String getAs() {
        return (as != null) ? as : "";
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean getHidden() {
        return hidden;
    }

    /**
     * @return the maximum length of the value, or 0 if the definition sets none.
     */
    public int getMaxLength() {
        return maxLength;
    }

    public String[] getValues() {
        return values;
    }

    public String[] getLabels() {
        return labels;
    }

    //region Defaults

    public boolean hasDefault() {
        return defaultValue != null;
    }

    public boolean getDefaultBoolean() {
        if (defaultValue instanceof Boolean) {
            return (Boolean) defaultValue;
        }
        return Boolean.parseBoolean(String.valueOf(defaultValue).trim());
    }

    public String getDefaultString() {
        return (defaultValue != null) ? String.valueOf(defaultValue) : null;
    }

    public int getDefaultInt() {
        if (defaultValue instanceof Number) {
            return ((Number) defaultValue).intValue();
        }
        return Integer.parseInt(String.valueOf(defaultValue).trim());
    }

    /**
     * @return the values selected by default (a MultiValueList's default is an array of values).
     */
    public String[] getDefaultStringArray() {
        if (defaultValue == null) {
            return null;
        }
        if (defaultValue instanceof JSONArray) {
            return toStringArray((JSONArray) defaultValue);
        }
        return new String[]{String.valueOf(defaultValue)};
    }

    //endregion

    //region Values and labels

    /**
     * Pairs each value with its label; a value without a label is its own label.
     */
    public static List<DetailDefinitionValue> getValuesAndLabels(String[] values, String[] labels) {
        List<DetailDefinitionValue> result = new ArrayList<DetailDefinitionValue>();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String label = (labels != null && i < labels.length && labels[i] != null) ? labels[i] : values[i];
                result.add(new DetailDefinitionValue(values[i], label));
            }
        }
        return result;
    }

    /**
     * @return the labels of the given values, comma separated, in the order of the list
     * (a value that is not in the list is shown as it is).
     */
    public static String getFormattedValues(List<String> values, List<DetailDefinitionValue> valuesAndLabels) {
        List<String> shown = new ArrayList<String>();
        List<String> remaining = new ArrayList<String>(values);
        for (DetailDefinitionValue valueAndLabel : valuesAndLabels) {
            if (remaining.remove(valueAndLabel.getValue())) {
                shown.add(valueAndLabel.getLabel());
            }
        }
        shown.addAll(remaining);
        StringBuilder result = new StringBuilder();
        for (String s : shown) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(s);
        }
        return result.toString();
    }

    //endregion

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.isNull(i) ? null : array.optString(i);
        }
        return result;
    }

}
