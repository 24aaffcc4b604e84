// Stand-in for the Google Maps Android API (play-services-maps), whose map needs Google Play
// services on the device. It renders nothing: it keeps the shapes added until they are removed or
// cleared, the map type, the UI settings and the camera, which moveCamera computes for the size
// of the map's view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Polygons, circles, polylines and markers on the map, in the order they were added. */
    public final List<Object> shapes = new ArrayList<>();
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener idleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Throws, as the real map does, when a bounds update comes before the view has a size. */
    public void moveCamera(CameraUpdate update) {
        camera = update.cameraFor(view.getWidth(), view.getHeight());
        if (idleListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    idleListener.onCameraIdle();
                }
            });
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void clear() {
        shapes.clear();
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(shapes, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(shapes, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(shapes, options));
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(shapes, options));
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        return shape;
    }
}
