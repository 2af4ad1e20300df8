package com.google.android.gms.maps.model;

/*
 * Plain stand-in for Spot (play-services-maps is not on the classpath): a marker placed on
 * the stand-in GoogleMap by addMarker().
 */
public final class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
