package com.obvidex.clockwidget.config;

import com.obvidex.clockwidget.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed values of the app: the font files under assets/fonts (the order matches the layout
 * variants BaseClockWidget picks), the alarm-clock apps probed for a tap, category name to
 * string resource, per-locale date formats, and the weather icons per temperature size.
 */
public class Config
{
	public static final String[] FONTS_TYPES = new String[] { "Clockopia.ttf", "dsdigib.ttf",
			"font1.ttf", "font2.ttf", "font2a.ttf", "font2b.ttf", "font3.ttf", "font5.ttf",
			"font6.ttf", "font7.ttf", "font8.ttf", "font9.ttf", "font11.ttf", "font12.ttf",
			"font13.ttf", "font14.ttf", "font15.ttf" };

	/**
	 * Rows are {label, package, activity}; the first one installed opens on a tap.
	 */
	public static final String[][] CLOCKS_IMPLS = {
			{ "Standard Alarm Clock", "com.android.deskclock", "com.android.deskclock.DeskClock" },
			{ "Google Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
			{ "Samsung Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
			{ "HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
			{ "Motorola Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
			{ "Sony Alarm Clock", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock" } };

	public static final Map<String, Integer> CATEGORY_STRING_RESOURCES = new HashMap<String, Integer>();
	static {
		CATEGORY_STRING_RESOURCES.put("My Widgets", R.string.my_widgets);
		CATEGORY_STRING_RESOURCES.put("Premium", R.string.cat_premium);
		CATEGORY_STRING_RESOURCES.put("Top rated", R.string.cat_top_rated);
		CATEGORY_STRING_RESOURCES.put("Animals", R.string.cat_animals);
		CATEGORY_STRING_RESOURCES.put("Vehicles", R.string.cat_vehicles);
		CATEGORY_STRING_RESOURCES.put("Lifestyle", R.string.cat_lifestyle);
		CATEGORY_STRING_RESOURCES.put("Music", R.string.cat_music);
		CATEGORY_STRING_RESOURCES.put("Nature", R.string.cat_nature);
		CATEGORY_STRING_RESOURCES.put("Other", R.string.cat_other);
		CATEGORY_STRING_RESOURCES.put("Religion", R.string.cat_religion);
		CATEGORY_STRING_RESOURCES.put("Sport", R.string.cat_sport);
		CATEGORY_STRING_RESOURCES.put("Abstract", R.string.cat_abstract);
	}

	/**
	 * Default date pattern per "country_language"; one of SettingsActivity's date formats.
	 */
	public static final String DEFAULT_FORMAT = "EEEE, MMMM d";
	public static final Map<String, String> FORMATS = new HashMap<String, String>();
	static {
		FORMATS.put("US_en", "EEEE, MMMM d");
		FORMATS.put("GB_en", "EEEE d MMMM");
		FORMATS.put("DE_de", "dd.MM.yyyy");
		FORMATS.put("FR_fr", "EEEE d MMMM");
		FORMATS.put("ES_es", "EEEE d MMMM");
		FORMATS.put("IT_it", "EEEE d MMMM");
		FORMATS.put("RU_ru", "EEEE d MMMM");
	}

	/**
	 * Widget weather icon per WWO weather code, by day and by night (Utils.getBitmapWeather),
	 * keyed by the temperature size + 0.3f. Every code has an icon; every size uses the same ones.
	 */
	public static final Map<Float, HashMap<Integer, Integer>> WEATHER_RESOURCES_DAY = new HashMap<Float, HashMap<Integer, Integer>>();
	public static final Map<Float, HashMap<Integer, Integer>> WEATHER_RESOURCES_NIGHT = new HashMap<Float, HashMap<Integer, Integer>>();
	static {
		int[][] codes = { { 113 }, { 116, 119, 122 }, { 143, 248, 260 },
				{ 176, 185, 263, 266, 281, 284, 293, 296, 299, 302, 305, 308, 311, 314, 353, 356, 359 },
				{ 179, 182, 227, 230, 317, 320, 323, 326, 329, 332, 335, 338, 350, 362, 365, 368, 371, 374, 377 },
				{ 200, 386, 389, 392, 395 } };
		int[] dayIcons = { R.mipmap.wwo_sun, R.mipmap.wwo_cloud, R.mipmap.wwo_fog, R.mipmap.wwo_rain, R.mipmap.wwo_snow, R.mipmap.wwo_thunder };
		int[] nightIcons = { R.mipmap.wwo_moon, R.mipmap.wwo_cloud, R.mipmap.wwo_fog, R.mipmap.wwo_rain, R.mipmap.wwo_snow, R.mipmap.wwo_thunder };
		HashMap<Integer, Integer> day = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> night = new HashMap<Integer, Integer>();
		for (int k = 0; k < codes.length; k++)
		{
			for (int code : codes[k])
			{
				day.put(code, dayIcons[k]);
				night.put(code, nightIcons[k]);
			}
		}
		float[] sizes = { Settings.TEMP_FNT_SIZE_01, Settings.TEMP_FNT_SIZE_1, Settings.TEMP_FNT_SIZE_2, Settings.TEMP_FNT_SIZE_3, Settings.TEMP_FNT_SIZE_4 };
		for (float size : sizes)
		{
			WEATHER_RESOURCES_DAY.put(size + 0.3f, day);
			WEATHER_RESOURCES_NIGHT.put(size + 0.3f, night);
		}
	}

	/** Salt of the coupon and item hashes (Utils.getCouponHash, getCItem, getSKU). */
	public static final String FROM_ME_CHAR2 = "ocw#";
	public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.obvidex.clockwidget";
}
