// Stand-in for the Google Maps Android API (play-services-maps): a circle on the map, with the options it was added with, until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    public final CircleOptions options;
    private final List<Object> shapes;

    public Circle(List<Object> shapes, CircleOptions options) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }
}
