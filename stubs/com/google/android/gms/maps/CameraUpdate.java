// Stand-in for the Google Maps Android API (play-services-maps): a camera move, either to fit
// bounds with a padding or to a target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLngBounds bounds;
    private final int padding;
    private final CameraPosition position;

    CameraUpdate(LatLngBounds bounds, int padding, CameraPosition position) {
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
    }

    /** The largest zoom, up to 21, at which the bounds fit the view less the padding. */
    CameraPosition cameraFor(int width, int height) {
        if (bounds == null) return position;
        if (width == 0 || height == 0) throw new IllegalStateException("Map size can't be 0");
        double x1 = Projection.worldX(bounds.southwest.longitude), x2 = Projection.worldX(bounds.northeast.longitude);
        double y1 = Projection.worldY(bounds.southwest.latitude), y2 = Projection.worldY(bounds.northeast.latitude);
        double zoom = Math.min(Math.log((width - 2 * padding) / Math.max(x2 - x1, 1e-12)),
                Math.log((height - 2 * padding) / Math.max(y1 - y2, 1e-12))) / Math.log(2);
        LatLng target = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
        return new CameraPosition(target, (float) Math.min(21, zoom));
    }
}
