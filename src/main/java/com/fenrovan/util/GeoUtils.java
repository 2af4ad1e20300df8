/*
 * Turns Android location and address objects into arrays or short display strings.
 */
package com.fenrovan.util;

import android.location.Address;
import android.location.Location;

public class GeoUtils {

    public static double[] locationToArray(Location location) {
        // The order is latitude first, then longitude.
        return new double[]{location.getLatitude(), location.getLongitude()};
    }

    public static String coordsToString(double lat, double lon) {

        final String lat_str;
        final String lon_str;

        // A hemisphere letter replaces the sign, and zero counts as north or east. For example,
        // (-33.8688, 151.2093) gives "S33.87 E151.21".
        if (lat < 0)
            lat_str = String.format("S%1$.2f", lat * -1);
        else
            lat_str = String.format("N%1$.2f", lat);

        if (lon < 0)
            lon_str = String.format("W%1$.2f", lon * -1);
        else
            lon_str = String.format("E%1$.2f", lon);

        return String.format("%s %s", lat_str, lon_str);
    }

    public static String addressToString(Address address) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            line.append(address.getAddressLine(i) + " ");
        }
        return line.toString().trim();
    }
}
