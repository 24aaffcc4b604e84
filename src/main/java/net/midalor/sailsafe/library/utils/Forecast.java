/*
 * Holds one forecast entry: its time, wind bearing in degrees, wind speed and place name.
 * ForecastList.parseJson fills it, and MapDrawer reads the speed as metres per second.
 */
package net.midalor.sailsafe.library.utils;

import java.util.Date;

public class Forecast {
  private Date date;
  private int degrees;
  private int speed;
  private String name;

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public int getDegrees() {
    return degrees;
  }

  public void setDegrees(int degrees) {
    this.degrees = degrees;
  }

  public Date getDate() {
    return date;
  }

}
