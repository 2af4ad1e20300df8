/*
 * Holds a report's address, a [latitude, longitude] JSON array and four place codes, and checks
 * that enough of them is set. On failure the checks append a message to the caller's error list
 * and return false. isValidPlace checks the building, floor and space codes first and then defers
 * to isValid, so a place location also needs coordinates that are not both zero.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.ModelBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Where a report is: an address, coordinates as a [latitude, longitude] array and,
 * for place services, the property, building, floor and space codes.
 */
public class Location implements ModelBase {

    private String address;
    /**
     * Index 0 is latitude and index 1 is longitude; getLatitude and getLongitude read those two
     * positions.
     */
    private JSONArray coordinates;
    private String propertyCode;
    private String buildingCode;
    private String floorCode;
    private String spaceCode;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public JSONArray getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(JSONArray coordinates) {
        this.coordinates = coordinates;
    }

    public void setCoordinatesByLatLon(double latitude, double longitude) {
        JSONArray array = new JSONArray();
        try {
            array.put(latitude);
            array.put(longitude);
        } catch (JSONException e) {
            // Only thrown for NaN or infinite coordinates
            array = null;
        }
        // A failed put leaves coordinates null, so both getters return 0.0 and isValid reports the
        // location as missing.
        this.coordinates = array;
    }

    public double getLatitude() {
        if (coordinates == null) {
            return 0.0;
        }
        // optDouble returns 0.0 for a missing or non-numeric element, so a one-element array gives
        // a longitude of 0.0.
        return coordinates.optDouble(0, 0.0);
    }

    public double getLongitude() {
        if (coordinates == null) {
            return 0.0;
        }
        return coordinates.optDouble(1, 0.0);
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public String getBuildingCode() {
        return buildingCode;
    }

    public void setBuildingCode(String buildingCode) {
        this.buildingCode = buildingCode;
    }

    public String getFloorCode() {
        return floorCode;
    }

    public void setFloorCode(String floorCode) {
        this.floorCode = floorCode;
    }

    public String getSpaceCode() {
        return spaceCode;
    }

    public void setSpaceCode(String spaceCode) {
        this.spaceCode = spaceCode;
    }

    /**
     * Sets all four codes in one call; passing nulls clears them, and isValidPlace then fails.
     */
    public void setPropertyBuildingFloorAndSpaceCodes(String propertyCode, String buildingCode, String floorCode, String spaceCode) {
        this.propertyCode = propertyCode;
        this.buildingCode = buildingCode;
        this.floorCode = floorCode;
        this.spaceCode = spaceCode;
    }

    /**
     * A location needs coordinates; (0, 0) is how a cleared location is stored.
     */
    public boolean isValid(List<String> errors) {
        // The length check runs before the getters. [0.0, 0.0] fails, while [0.0, 12.5] passes
        // because only one coordinate must be non-zero.
        boolean hasCoordinates = (coordinates != null) && (coordinates.length() >= 2)
                && ((getLatitude() != 0.0) || (getLongitude() != 0.0));
        if (!hasCoordinates) {
            // The caller must pass a non-null list; the message is appended, so earlier errors are
            // kept.
            errors.add("Location required.  Please set the location of the problem.");
            return false;
        }
        return true;
    }

    /**
     * A place location needs the building, floor and space chosen (which also sets its codes).
     */
    public boolean isValidPlace(List<String> errors) {
        // The propertyCode is not checked. When a code is missing, the method returns before
        // isValid runs, so only this one message is added.
        if (isBlank(buildingCode) || isBlank(floorCode) || isBlank(spaceCode)) {
            errors.add("Location required.  Please select a building, floor and space.");
            return false;
        }
        return isValid(errors);
    }

    private boolean isBlank(String s) {
        // A string of only whitespace counts as blank, the same as null or empty.
        return (s == null) || (s.trim().length() == 0);
    }

}
