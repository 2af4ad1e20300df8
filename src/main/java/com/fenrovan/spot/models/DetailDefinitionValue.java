package com.fenrovan.spot.models;

/**
 * One choice of a list detail: the value stored and sent, and the label shown.
 */
public class DetailDefinitionValue {

    private String value;
    private String label;

    public DetailDefinitionValue(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

}
