/*
 * Holds the zone settings: an outer and an inner margin, a sector and turn in degrees, and a unit
 * flag. MapDrawer reads the margins through the converted getters, which always give metres. copy
 * builds a separate instance through the setters.
 */
package net.midalor.sailsafe.library.utils;

/**
 * Margins are stored as given. Angles are clamped to 0..360 by their setters.
 */
public class WindConfig {
  /**
   * The margin is in feet when feetUnits is set, otherwise in metres.
   */
  private int margin = 0;
  private int innerMargin = 0;
  private int sector = 0;
  private int turn = 0;
  private boolean feetUnits = false;

  /**
   * Goes through the setters, so sector and turn are clamped again. A null argument throws
   * NullPointerException.
   */
  public static WindConfig copy(WindConfig settings) {
    WindConfig copy = new WindConfig();
    copy.setMargin(settings.getMargin());
    copy.setInnerMargin(settings.getInnerMargin());
    copy.setSector(settings.getSector());
    copy.setTurn(settings.getTurn());
    copy.setFeetUnits(settings.isFeetUnits());

    return copy;
  }

  public int getMargin() {
    return margin;
  }

  public void setMargin(int margin) {
    this.margin = margin;
  }

  public void setFeetUnits(boolean feetUnits) {
    this.feetUnits = feetUnits;
  }

  public int getInnerMargin() {
    return innerMargin;
  }

  public void setInnerMargin(int innerMargin) {
    this.innerMargin = innerMargin;
  }

  /**
   * In feet units, divides by 3.2808399 (feet per metre) and rounds, e.g. 100 gives 30.
   * Otherwise it returns the stored value.
   */
  public int getMarginConverted() {
    return isFeetUnits() ? (int) Math.round(margin / 3.2808399) : margin;
  }

  /**
   * For example, 400 becomes 360 and -10 becomes 0.
   */
  public void setSector(int angle) {
    if (angle > 360) {
      sector = 360;
    } else {
      sector = angle < 0 ? 0 : angle;
    }
  }

  /**
   * Uses the same rounding as getMarginConverted; for example, 10 ft gives 3.048, which rounds to
   * 3 m.
   */
  public int getInnerMarginConverted() {
    return isFeetUnits() ? (int) Math.round(innerMargin / 3.2808399) : innerMargin;
  }

  /**
   * For example, 400 becomes 360 and -10 becomes 0.
   */
  public void setTurn(int angle) {
    if (angle > 360) {
      turn = 360;
    } else {
      turn = angle < 0 ? 0 : angle;
    }
  }

  public int getSector() {
    return sector;
  }

  public int getTurn() {
    return turn;
  }

  public boolean isFeetUnits() {
    return feetUnits;
  }
}
