/*
 * An event listener that is handed a single Location through onLocation.
 */
package net.midalor.sailsafe.library.utils;

import android.location.Location;

import java.util.EventListener;

public interface LocationListener2 extends EventListener {
  void onLocation(Location location);
}
