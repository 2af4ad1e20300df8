package com.google.android.gms.maps;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): receives the map
 * of a SupportMapFragment.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
