// Stand-in for the Google Maps Android API (play-services-maps), whose map needs Google Play
// services on the device: only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
