/*
 * Small shared helpers: the speed unit enum with conversion to knots, a one-button alert dialog,
 * and a test of whether a compass bearing falls inside the wedge that MapDrawer.buildCircle leaves
 * out of the zone.
 */
package net.midalor.sailsafe.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.midalor.sailsafe.library.R;

public class MiscUtils {
  public enum SpeedUnit {
    kn,
    mph,
    kmh,
    mps
  }

  // Converts a speed in the given unit to knots
  public static int convertSpeed(int value, SpeedUnit unit) {
    // Multiplies by knots per unit and rounds. For example, 10 km/h gives 5.39957, which rounds to
    // 5, and 7 m/s gives 13.6, which rounds to 14.
    switch (unit) {
      case mph:
        return (int) Math.round(value * 0.868976);
      case kmh:
        return (int) Math.round(value * 0.539957);
      case mps:
        return (int) Math.round(value * 1.943845);
      case kn:
        return value;
      default:
        // All four constants are handled, so this is reached only if the enum grows. A null unit
        // throws at the switch.
        return -1;
    }
  }

  /**
   * The dialog can only be closed with its single button, which cancels it.
   */
  public static void showDialog(Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(context.getString(R.string.txt_Aceptar),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    AlertDialog alert = builder.create();
    alert.show();
  }

  public static boolean isInSector(int point,
                                   int sector,
                                   int turn) {
    // Turns the compass bearing into an angle counter-clockwise from east, the convention
    // buildCircle uses. For example, 0 (north) gives 90 and 180 gives -90, which becomes 270.
    point = 90 - point;
    if (point < 0) {
      point += 360;
    }
    if (sector + turn <= 360) {
      // Both ends are excluded. For example, sector 90 and turn 30 accept 31 to 119, so north (90)
      // is inside.
      if (point > turn && point < sector + turn) {
        return true;
      }
    } else {
      // The sector wraps past 360 degrees
      if (point > turn || point < (sector + turn) % 360) {
        return true;
      }
    }
    return false;
  }
}
