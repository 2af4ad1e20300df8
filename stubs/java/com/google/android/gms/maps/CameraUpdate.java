package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): a camera move made by
 * CameraUpdateFactory, a new target and, unless it keeps the current one, a new zoom.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return CameraPosition.fromLatLngZoom(target, zoom != null ? zoom : current.zoom);
    }
}
