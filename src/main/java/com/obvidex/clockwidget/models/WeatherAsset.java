package com.obvidex.clockwidget.models;

import java.util.List;

/**
 * A World Weather Online weather.ashx reply (format=json), parsed with Gson. WWO sends every list
 * as a JSON array and every value as a string, and an unknown place as data.error instead of the
 * weather.
 */
public class WeatherAsset
{
	private Data data;

	/**
	 * Never null: a reply without "data" reads as one without conditions.
	 */
	public Data getData()
	{
		if (data == null)
			data = new Data();
		return data;
	}

	public static class Data
	{
		private List<Current_condition> current_condition;
		private List<Weather> weather;
		private List<Error> error;

		/**
		 * The first (and only) current condition, or null when the reply has none.
		 */
		public Current_condition getCurrentCondition()
		{
			if (current_condition == null || current_condition.isEmpty())
				return null;
			return current_condition.get(0);
		}

		/**
		 * Today's forecast, the first day of data.weather, or null.
		 */
		public Weather getToday()
		{
			if (weather == null || weather.isEmpty())
				return null;
			return weather.get(0);
		}

		/**
		 * WWO's message for a query it could not answer, or null.
		 */
		public String getErrorMsg()
		{
			if (error == null || error.isEmpty())
				return null;
			return error.get(0).msg;
		}
	}

	public static class Error
	{
		private String msg;
	}

	/**
	 * One day of data.weather.
	 */
	public static class Weather
	{
		private String maxtempC;
		private String maxtempF;
		private String mintempC;
		private String mintempF;
		private List<Astronomy> astronomy;
		private List<Hourly> hourly;

		public String getMaxtempC() { return maxtempC; }
		public String getMaxtempF() { return maxtempF; }
		public String getMintempC() { return mintempC; }
		public String getMintempF() { return mintempF; }

		public Astronomy getAstronomy()
		{
			if (astronomy == null || astronomy.isEmpty())
				return null;
			return astronomy.get(0);
		}

		public List<Hourly> getHourly() { return hourly; }
	}

	public static class Astronomy
	{
		private String sunrise;
		private String sunset;

		public String getSunrise() { return sunrise; }
		public String getSunset() { return sunset; }
	}

	/**
	 * One row of a day's forecast; "time" is the hour times 100 ("0", "300", ... "2100").
	 */
	public static class Hourly
	{
		private String time;
		private String tempC;
		private String tempF;
		private String weatherCode;
		private List<Value> weatherDesc;
		private String humidity;

		public String getTime() { return time; }
		public String getTempC() { return tempC; }
		public String getTempF() { return tempF; }
		public String getWeatherCode() { return weatherCode; }
		public String getWeatherDesc() { return Value.first(weatherDesc); }
		public String getHumidity() { return humidity; }
	}

	/**
	 * WWO wraps texts such as weatherDesc in [{"value": "..."}].
	 */
	public static class Value
	{
		private String value;

		static String first(List<Value> values)
		{
			if (values == null || values.isEmpty())
				return "";
			return values.get(0).value;
		}
	}
}
