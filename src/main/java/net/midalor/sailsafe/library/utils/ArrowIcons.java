package net.midalor.sailsafe.library.utils;

import net.midalor.sailsafe.library.R;

public class ArrowIcons {
  /**
   * The speed is converted to knots, then rounded to the nearest multiple of 5. E.g. 7 m/s gives
   * 13.6, rounded to 14 kn, then 15, so flecha_15. Above 62 kn the strongest arrow, flecha_60,
   * is used.
   */
  public static int getArrowIcon(int speed, MiscUtils.SpeedUnit unit) {
    speed = MiscUtils.convertSpeed(speed, unit);
    int speedStep = (int) (Math.round(speed / 5.0) * 5);
    switch (speedStep) {
      case 0:
        return  R.drawable.flecha;
      case 5:
        return R.drawable.flecha_5;
      case 10:
        return R.drawable.flecha_10;
      case 15:
        return R.drawable.flecha_15;
      case 20:
        return R.drawable.flecha_20;
      case 25:
        return R.drawable.flecha_25;
      case 30:
        return R.drawable.flecha_30;
      case 35:
        return R.drawable.flecha_35;
      case 40:
        return R.drawable.flecha_40;
      case 45:
        return R.drawable.flecha_45;
      case 50:
        return R.drawable.flecha_50;
      case 55:
        return R.drawable.flecha_55;
      case 60:
        return R.drawable.flecha_60;
      default:
        return R.drawable.flecha_60;
    }
  }
}
