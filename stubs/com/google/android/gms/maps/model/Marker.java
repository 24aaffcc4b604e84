// Stand-in for the Google Maps Android API (play-services-maps): a marker on the map, with the options it was added with, until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    public final MarkerOptions options;
    private final List<Object> shapes;

    public Marker(List<Object> shapes, MarkerOptions options) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }
}
