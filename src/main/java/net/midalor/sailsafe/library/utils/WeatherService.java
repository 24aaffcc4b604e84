/*
 * Fetches wind forecasts for several locations on a new background thread, making one HTTP GET per
 * location. Each response is parsed into a ForecastList, which is tagged with its location and
 * collected into a LocationForecasts in request order. The collection is then handed to the
 * listener on that same background thread, so any UI work must be posted to the main thread.
 */
package net.midalor.sailsafe.library.utils;

import android.location.Location;

import net.midalor.common.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class WeatherService {
  public interface ForecastsListener {
    void onForecasts(LocationForecasts forecasts);
  }

  public static void fetchForecasts(final ArrayList<Location> locations, final ForecastsListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // With no locations, the thread ends and the listener is never called.
        if (locations == null || locations.size() == 0) {
          return;
        }
        LocationForecasts forecasts = new LocationForecasts();
        try {
          // The system property weather.server points the requests at another forecast server.
          String urlFormat = System.getProperty("weather.server", "http://api.openweathermap.org")
              + "/data/2.5/forecast?APPID=YOUR_OPENWEATHERMAP_APP_ID&lat=%s&lon=%s";
          for (Location location : locations) {
            ForecastList list = new ForecastList();
            // Locale.US keeps '.' as the decimal separator in the coordinates. download returns
            // null on an IO error, which makes parseJson throw and ends the loop. A non-"200"
            // response adds an empty list.
            list.parseJson(download(String.format(Locale.US, urlFormat, location.getLatitude(), location.getLongitude())));
            list.setLocation(location);
            forecasts.add(list);
          }
        } catch (Exception ex) {
          // Whatever was collected before the failure is still delivered
        }
        // This runs on the worker thread, not the caller's.
        if (listener != null) {
          listener.onForecasts(forecasts);
        }
      }
    }).start();
  }

  /**
   * Reads the whole response body into a string, returning null after an IOException.
   */
  private static String download(String url_) {
    HttpURLConnection urlConnection = null;
    String response = "";
    URL url = null;
    BufferedInputStream in = null;
    try {
      url = new URL(url_);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    try {
      urlConnection = (HttpURLConnection) url.openConnection();
      in = new BufferedInputStream(urlConnection.getInputStream());
      response = StreamUtils.readStream(in);
      return response;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs on both the success and the IOException path.
      urlConnection.disconnect();
    }
    return null;
  }
}
