package com.obvidex.clockwidget.models;

/**
 * One row of the hourly forecast list (HoursArrayAdapter): the hour, a description, the humidity
 * and the drawable id of the condition icon.
 */
public class WeatherData
{
	private String hour;
	private String desc;
	private String humidity;
	private int iconRes;

	public WeatherData(String hour, String desc, String humidity, int iconRes)
	{
		this.hour = hour;
		this.desc = desc;
		this.humidity = humidity;
		this.iconRes = iconRes;
	}

	public String getHour() { return hour; }
	public String getDesc() { return desc; }
	public String getHumidity() { return humidity; }
	public int getIconRes() { return iconRes; }
}
