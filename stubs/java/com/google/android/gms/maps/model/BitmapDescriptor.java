package com.google.android.gms.maps.model;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): a marker image,
 * here the default marker in a hue.
 */
public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{hue=" + hue + "}";
    }
}
