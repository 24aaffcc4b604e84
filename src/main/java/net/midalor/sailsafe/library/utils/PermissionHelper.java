/*
 * Checks whether a runtime permission is held and reports the outcome through one of three
 * callbacks. It never requests the permission itself; the caller does that in onDenied or
 * onRationale.
 */
package net.midalor.sailsafe.library.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

  public interface PermissionCallback {
    void onGranted();
    void onDenied();
    void onRationale();
  }

  public static void checkPermission(Activity activity,
                                     String permission,
                                     PermissionCallback callback) {
    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
      // shouldShowRequestPermissionRationale is false both before the first request and after the
      // user has chosen not to be asked again. onDenied therefore covers both cases.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        callback.onRationale();
      } else {
        callback.onDenied();
      }
    } else {
      callback.onGranted();
    }
  }
}
