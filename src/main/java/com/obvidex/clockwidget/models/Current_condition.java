/*
 * Holds one current-conditions record parsed from JSON, keeping every value as the string the
 * reply sends.
 */
package com.obvidex.clockwidget.models;

import java.util.List;

/**
 * data.current_condition[0] of a World Weather Online reply; WWO sends all values as strings.
 */
public class Current_condition
{
	private String temp_C;
	private String temp_F;
	private String weatherCode;
	/**
	 * The description arrives as a list of value wrappers, and getWeatherDesc returns the first
	 * text, or "" when the list is null or empty.
	 */
	private List<WeatherAsset.Value> weatherDesc;
	/**
	 * These capitalised names must match the JSON keys exactly, because Gson maps fields by name.
	 */
	private String FeelsLikeC;
	private String FeelsLikeF;
	private String humidity;
	private String windspeedKmph;
	private String windspeedMiles;
	private String winddir16Point;
	private String pressure;

	public String getTemp_C() { return temp_C; }
	public String getTemp_F() { return temp_F; }
	public String getWeatherCode() { return weatherCode; }
	public String getWeatherDesc() { return WeatherAsset.Value.first(weatherDesc); }
	public String getFeelsLikeC() { return FeelsLikeC; }
	public String getFeelsLikeF() { return FeelsLikeF; }
	public String getHumidity() { return humidity; }
	public String getWindspeedKmph() { return windspeedKmph; }
	public String getWindspeedMiles() { return windspeedMiles; }
	public String getWinddir16Point() { return winddir16Point; }
	public String getPressure() { return pressure; }
}
