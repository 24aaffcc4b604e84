/*
 * Declares callbacks for location fixes and for a provider being enabled, disabled or changing
 * status, grouped as one listener type.
 */
package net.midalor.sailsafe.library;

import android.location.Location;
import android.os.Bundle;

import java.util.EventListener;

public interface LocationEventListener extends EventListener {
	public void onLocationChanged(Location location);
	public void onProviderEnabled(String provider);
	public void onStatusChanged(String provider, int status, Bundle extras);
	public void onProviderDisabled(String provider);
}
