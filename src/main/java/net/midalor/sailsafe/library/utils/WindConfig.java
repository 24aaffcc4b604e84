package net.midalor.sailsafe.library.utils;

/**
 * Radii are stored as given. Angles are clamped to 0..360 by their setters.
 */
public class WindConfig {
  private int innerRadius = 0;
  private int outerRadius = 0;
  private int startAngle = 0;
  private int endAngle = 0;
  private boolean metric = false;

  /**
   * Copies field by field through the setters, so the angles pass the same clamping again.
   */
  public static WindConfig copy(WindConfig settings) {
    WindConfig copy = new WindConfig();
    copy.setInnerRadius(settings.getInnerRadius());
    copy.setOuterRadius(settings.getOuterRadius());
    copy.setStartAngle(settings.getStartAngle());
    copy.setEndAngle(settings.getEndAngle());
    copy.setMetric(settings.isMetric());

    return copy;
  }

  public int getInnerRadius() {
    return innerRadius;
  }

  public void setInnerRadius(int innerRadius) {
    this.innerRadius = innerRadius;
  }

  public void setMetric(boolean metric) {
    this.metric = metric;
  }

  public int getOuterRadius() {
    return outerRadius;
  }

  public void setOuterRadius(int outerRadius) {
    this.outerRadius = outerRadius;
  }

  /**
   * When metric is set, divides by 3.2808399 (feet per metre) and rounds, e.g. 100 gives 30.
   * Otherwise it returns the stored value.
   */
  public int getInnerRadiusConverted() {
    return isMetric() ? (int) Math.round(innerRadius / 3.2808399) : innerRadius;
  }

  /**
   * Clamps to 0..360, e.g. -10 stores 0 and 400 stores 360.
   */
  public void setStartAngle(int angle) {
    if (angle > 360) {
      startAngle = 360;
    } else {
      startAngle = angle < 0 ? 0 : angle;
    }
  }

  public int getOuterRadiusConverted() {
    return isMetric() ? (int) Math.round(outerRadius / 3.2808399) : outerRadius;
  }

  public void setEndAngle(int angle) {
    if (angle > 360) {
      endAngle = 360;
    } else {
      endAngle = angle < 0 ? 0 : angle;
    }
  }

  public int getStartAngle() {
    return startAngle;
  }

  public int getEndAngle() {
    return endAngle;
  }

  public boolean isMetric() {
    return metric;
  }
}
