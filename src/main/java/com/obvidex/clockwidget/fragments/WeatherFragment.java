/*
 * Builds one city's weather page. newInstance stores the city and an optional reply in the
 * arguments. onCreateView parses that reply with Gson, or reads the city's stored reply from
 * Settings, and then either shows it or fetches one in a background task through Manager.
 * showWeather fills in the temperature, icon, description and a details text, then adds one hourly
 * row per entry of today's forecast. Units come from Settings, and day or night, taken from
 * today's sunrise and sunset, picks both the icon and the text.
 */
package com.obvidex.clockwidget.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.adapters.HoursArrayAdapter;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.Current_condition;
import com.obvidex.clockwidget.models.WeatherAsset;
import com.obvidex.clockwidget.models.WeatherData;
import com.obvidex.clockwidget.models.wwo.Condition;
import com.obvidex.clockwidget.models.wwo.WWOLanguage;
import com.obvidex.clockwidget.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page of WeatherTabActivity: a city's current conditions, today's max/min, sunrise and
 * sunset, and the hourly forecast, read from the city's last WWO reply. A city with no reply yet
 * is fetched first.
 */
public class WeatherFragment extends Fragment
{
	private static final String ARG_CITY = "city";
	private static final String ARG_JSON = "json";

	private String mCity;
	private View mRootView;

	/**
	 * weatherJson is the WWO reply to show; null shows the city's last stored reply.
	 */
	public static WeatherFragment newInstance(String city, String weatherJson)
	{
		WeatherFragment fragment = new WeatherFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CITY, city);
		args.putString(ARG_JSON, weatherJson);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_weather, container, false);
		mCity = getArguments().getString(ARG_CITY);
		String json = getArguments().getString(ARG_JSON);
		// A reply passed in the arguments wins over the stored one.
		WeatherAsset asset = json != null ? new Gson().fromJson(json, WeatherAsset.class) : Settings.getInstance(getActivity()).getLastWeatherJsonAssets(mCity);
		if (asset == null)
			fetchWeather();
		else
			showWeather(asset);
		return mRootView;
	}

	private void fetchWeather()
	{
		// The application context keeps the task from holding on to the activity while the request
		// runs.
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, WeatherAsset>()
		{
			@Override
			protected WeatherAsset doInBackground(Void... params)
			{
				// The result may be null; showWeather then sets only the city name.
				return Manager.getInstance(context).searchCityWeatherAsset(mCity);
			}

			@Override
			protected void onPostExecute(WeatherAsset asset)
			{
				// The page may have been left while the request ran.
				if (isAdded())
					showWeather(asset);
			}
		}.execute();
	}

	private void showWeather(WeatherAsset asset)
	{
		Context context = getActivity();
		Settings settings = Settings.getInstance(context);
		boolean celsius = settings.isTempFormatCelsius();
		((TextView) mRootView.findViewById(R.id.weatherCity)).setText(Utils.getCityOnly(mCity));
		TextView desc = (TextView) mRootView.findViewById(R.id.weatherDesc);
		Current_condition cond = asset == null ? null : asset.getData().getCurrentCondition();
		if (cond == null)
		{
			// No reply at all, or WWO's error for a place it does not know.
			if (asset != null)
				desc.setText(asset.getData().getErrorMsg());
			return;
		}
		WeatherAsset.Weather today = asset.getData().getToday();
		WeatherAsset.Astronomy astronomy = today == null ? null : today.getAstronomy();
		String sunrise = astronomy == null ? null : astronomy.getSunrise();
		String sunset = astronomy == null ? null : astronomy.getSunset();
		// The current time and the sunrise and sunset strings are compared as HHMM integers, the
		// same form as the hourly times.
		boolean night = isNight(Utils.currentTimeToInt(), sunrise, sunset);

		((TextView) mRootView.findViewById(R.id.weatherTemp)).setText((celsius ? cond.getTemp_C() : cond.getTemp_F()) + "\u00B0");
		((ImageView) mRootView.findViewById(R.id.weatherIcon)).setImageResource(getIcon(cond.getWeatherCode(), night));
		desc.setText(getDesc(cond.getWeatherCode(), night, cond.getWeatherDesc()));

		StringBuilder details = new StringBuilder();
		details.append(getString(R.string.weather_feels_like)).append(' ').append(celsius ? cond.getFeelsLikeC() : cond.getFeelsLikeF()).append('\u00B0');
		details.append('\n').append(getString(R.string.weather_humidity)).append(' ').append(cond.getHumidity()).append('%');
		// Wind units follow isSI, independently of the Celsius setting used for temperatures.
		details.append('\n').append(getString(R.string.weather_wind)).append(' ').append(settings.isSI() ? cond.getWindspeedKmph() + " km/h " : cond.getWindspeedMiles() + " mph ").append(cond.getWinddir16Point());
		details.append('\n').append(getString(R.string.weather_pressure)).append(' ').append(cond.getPressure()).append(" hPa");
		if (today != null)
		{
			details.append('\n').append(getString(R.string.weather_max_min)).append(' ')
					.append(celsius ? today.getMaxtempC() : today.getMaxtempF()).append("\u00B0 / ")
					.append(celsius ? today.getMintempC() : today.getMintempF()).append('\u00B0');
		}
		if (astronomy != null)
		{
			details.append('\n').append(getString(R.string.weather_sunrise)).append(' ').append(Utils.timeToLocal(context, sunrise));
			details.append('\n').append(getString(R.string.weather_sunset)).append(' ').append(Utils.timeToLocal(context, sunset));
		}
		((TextView) mRootView.findViewById(R.id.weatherDetails)).setText(details);

		List<WeatherData> hours = new ArrayList<WeatherData>();
		if (today != null && today.getHourly() != null)
		{
			for (WeatherAsset.Hourly h : today.getHourly())
			{
				// WWO hourly times are HHMM numbers without leading zeros, for example "0", "300"
				// or "1500".
				int time = Integer.parseInt(h.getTime());
				boolean hourNight = isNight(time, sunrise, sunset);
				// For example, 900 gives 900 / 100 = 9 and 900 % 100 = 0, which prints "09:00".
				hours.add(new WeatherData(String.format(Locale.US, "%02d:%02d", time / 100, time % 100),
						(celsius ? h.getTempC() : h.getTempF()) + "\u00B0 " + getDesc(h.getWeatherCode(), hourNight, h.getWeatherDesc()),
						h.getHumidity() + "%", getIcon(h.getWeatherCode(), hourNight)));
			}
		}
		((ListView) mRootView.findViewById(R.id.weatherHours)).setAdapter(new HoursArrayAdapter(context, hours.toArray(new WeatherData[hours.size()])));
	}

	/**
	 * Times are HHMM integers. Night runs after sunset up to and including sunrise, with 20:00 and
	 * 04:00 when a time is missing, the same rule as the widget's icon (Utils.getBitmapWeather).
	 */
	private static boolean isNight(int time, String sunrise, String sunset)
	{
		// With sunrise 06:30 (630) and sunset 19:45 (1945), time 2000 is night because it is after
		// set, 630 is night because of the inclusive check, and 631 is day.
		int rise = Utils.timeToInt(sunrise);
		int set = Utils.timeToInt(sunset);
		if (set == -1)
			set = 2000;
		if (rise == -1)
			rise = 400;
		return time > set || time <= rise;
	}

	/**
	 * The day or night icon that assets/wwo_cond.json names for the code, or 0 (no image).
	 */
	private int getIcon(String code, boolean night)
	{
		// For an unknown code the result is 0, and setImageResource(0) shows no image.
		Condition condition = Utils.getWWOCondition(getActivity(), code);
		if (condition == null)
			return 0;
		return night ? condition.getIconRessourceNight() : condition.getIconRessourceDay();
	}

	/**
	 * The condition text in the device's country language (assets/wwo_lang.json), else WWO's own.
	 */
	private String getDesc(String code, boolean night, String wwoDesc)
	{
		WWOLanguage language = Utils.getWWOLanguage(getActivity(), code);
		if (language == null)
			return wwoDesc;
		// When a translation exists, WWO's own description is never used.
		return night ? language.getNight_text() : language.getDay_text();
	}
}
