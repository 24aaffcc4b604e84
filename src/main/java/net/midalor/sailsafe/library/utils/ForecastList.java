/*
 * Turns a forecast JSON response into a list of Forecast entries and keeps the raw text of the
 * last response that parsed fully. parseJson first checks the "cod" field, then reads the city
 * coordinates. It then walks the "list" array and keeps only entries that are less than 1.5 hours
 * in the past, including all future ones. Each kept entry gets the city name. assignFrom copies
 * the entries and the raw text from another list.
 */
package net.midalor.sailsafe.library.utils;

import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastList extends ArrayList<Forecast> {
  private Location cityCoord = new Location("");
  private Location location;
  private String json = "";

  public String getJson() {
    return json;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  /**
   * The list is cleared first. If "cod" is not "200", the method returns with an empty list, and
   * json keeps whatever it held before.
   */
  public void parseJson(String response) {
    clear();
    JSONObject result;
    if (response == null || response.equals("")) {
      throw new IllegalArgumentException("Invalid json data");
    }
    try {
      result = new JSONObject(response);
      String cod = result.getString("cod");
      if (!cod.equals("200")) {
        return;
      }
      JSONObject city = result.getJSONObject("city");
      JSONObject cityCoord = city.getJSONObject("coord");
      this.cityCoord.setLatitude(cityCoord.getDouble("lat"));
      this.cityCoord.setLongitude(cityCoord.getDouble("lon"));
      JSONArray forecasts = result.getJSONArray("list");
      for (int index = 0; index < forecasts.length(); index++) {
        Forecast forecast = new Forecast();
        JSONObject forecastInfo = forecasts.getJSONObject(index);
        // "dt" is in seconds and Date needs milliseconds, so the value is multiplied by 1000. For
        // example, a dt of 3600 gives 3,600,000 ms.
        Date date = new Date(forecastInfo.getLong("dt") * 1000);
        Calendar today = Calendar.getInstance();
        Calendar forecastDate = Calendar.getInstance();
        forecastDate.setTime(date);

        // Skip forecasts that are more than an hour and a half old
        if (today.getTimeInMillis() - forecastDate.getTimeInMillis() < (1.5 * 60 * 60 * 1000) ) {
          forecast.setDate(new Date(forecastInfo.getLong("dt") * 1000));
          JSONObject windInfo = forecastInfo.getJSONObject("wind");
          forecast.setDegrees(windInfo.getInt("deg"));
          forecast.setSpeed(windInfo.getInt("speed"));
          forecast.setName(city.getString("name"));
          add(forecast);
        }
      }
      // This runs only when every entry parsed, so getJson never returns a response that failed
      // halfway through.
      json = response;
    } catch (JSONException e) {
      e.printStackTrace();
      clear();
      // A missing key or a wrong type drops any entries already added. The error then surfaces as
      // the same IllegalArgumentException that empty input raises.
      throw new IllegalArgumentException("Invalid json data");
    }
  }

  /**
   * addAll copies references, so both lists share the same Forecast objects. The location and city
   * coordinates are not copied.
   */
  public void assignFrom(ForecastList another) {
    clear();
    addAll(another);
    json = another.getJson();
  }
}
