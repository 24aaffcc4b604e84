// Stand-in for the Google Maps Android API (play-services-maps): a polyline on the map, with the options it was added with, until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    public final PolylineOptions options;
    private final List<Object> shapes;

    public Polyline(List<Object> shapes, PolylineOptions options) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }
}
