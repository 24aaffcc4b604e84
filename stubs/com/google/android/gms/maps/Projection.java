// Stand-in for the Google Maps Android API (play-services-maps): maps positions to pixels of the
// map's view and back for one camera, in Web Mercator with a 256 px world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double scale;
    private final double left;
    private final double top;

    Projection(CameraPosition camera, int width, int height) {
        scale = Math.pow(2, camera.zoom);
        left = worldX(camera.target.longitude) * scale - width / 2.0;
        top = worldY(camera.target.latitude) * scale - height / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * scale - left),
                (int) Math.round(worldY(location.latitude) * scale - top));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y + top) / scale), longitude((point.x + left) / scale));
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static double longitude(double x) {
        return x / 256 * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128))));
    }
}
