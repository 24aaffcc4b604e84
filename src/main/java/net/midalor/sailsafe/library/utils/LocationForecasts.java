/*
 * Holds one ForecastList per requested location, in the order WeatherService.fetchForecasts
 * requested them.
 */
package net.midalor.sailsafe.library.utils;

import java.util.ArrayList;

public class LocationForecasts extends ArrayList<ForecastList> {
}
