// Stand-in for the Google Maps Android API (play-services-maps), whose map needs Google Play
// services on the device: a plain support Fragment whose view is the map's surface. Nothing is
// rendered; the GoogleMap keeps the shapes and computes the camera for this view's size.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (pending != null) getMapAsync(pending);
    }

    /** The callback runs on the main thread once the view has been laid out, as a ready map. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        pending = callback;
        if (getView() == null) return;
        pending = null;
        getView().post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
