// Stand-in for the Google Maps Android API (play-services-maps): a polygon on the map, with the options it was added with, until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    public final PolygonOptions options;
    private final List<Object> shapes;

    public Polygon(List<Object> shapes, PolygonOptions options) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }
}
