/*
 * Converts between Android Location and map LatLng. It also shifts a LatLng by a distance in
 * metres, using a flat-earth approximation that suits short offsets.
 */
package net.midalor.sailsafe.library.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {
  public static LatLng toLatLng(Location location) {
    if (location == null) {
      return null;
    }
    return new LatLng(location.getLatitude(), location.getLongitude());
  }

  // Moves a position by dx metres east and dy metres north
  public static LatLng offsetLatLng(LatLng original, double dx, double dy) {
    // The earth radius is in metres. Dividing dy by it gives the angle in radians, which is then
    // scaled to degrees.
    final double earthRadius = 6378137.0;
    double newLatitude = original.latitude + (dy / earthRadius)
        * (180 / Math.PI);
    // A degree of longitude gets shorter with cos(latitude), so the east offset is divided by it.
    // At 60° latitude, the same 100 m east moves twice as many degrees as at the equator.
    double newLongitude = original.longitude + (dx / earthRadius)
        * (180 / Math.PI) / Math.cos(original.latitude * (Math.PI / 180.0));

    return new LatLng(newLatitude, newLongitude);
  }
}
