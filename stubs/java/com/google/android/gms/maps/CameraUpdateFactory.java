package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): makes the camera
 * moves the app uses.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
