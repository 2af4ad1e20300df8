package com.google.android.gms.maps.model;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): the default marker
 * in one of Google's hues.
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
