/*
 * Tests weather city search, storage and display against a StandInServer started once for the
 * class. Each test rebuilds the Settings and Manager singletons pointed at that server. AsyncTask
 * work is made to run inline at execute, so most checks need only one idle of the main looper
 * rather than polling. addCity both adds a city and makes it the default, skipping the search
 * dialog.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.ClearableAutoCompleteTextView;
import com.obvidex.clockwidget.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.server.StandInServer;

/**
 * Weather cities and weather against the World Weather Online stand-in: search and add a city in
 * Settings, its weather on the weather screen and in the widget's info, the hourly refresh rule,
 * and a city the stand-in does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * The full name as the server's search returns it; tests use it as the stored city key.
	 */
	static final String BERLIN = "Berlin, Berlin, Germany";
	static StandInServer server;
	Application app;
	Settings settings;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		Settings.destroy();
		Manager.destroy();
		app = RuntimeEnvironment.getApplication();
		settings = Settings.getInstance(app);
		settings.setServerUrl(server.getBaseUrl());
		// background work runs at execute(); its result still goes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void addCity(String city) {
		settings.addWeatherCity(city);
		settings.setDefaultWeatherCity(city);
	}

	@Test
	public void searchAndAddCityInSettings() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Opens the add-city dialog, whose autocomplete field searches as its text changes.
		activity.findViewById(R.id.addCity).performClick();
		ClearableAutoCompleteTextView field = (ClearableAutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.autoCompleteTextViewCity);
		field.setText("Berl");
		// Idling lets the search result reach the suggestions adapter.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter suggestions = field.getAdapter();
		assertEquals(1, suggestions.getCount());
		// The adapter builds the row into a throwaway parent to reach the clickable text view.
		TextView row = (TextView) suggestions.getView(0, null, new FrameLayout(activity)).findViewById(R.id.autoText);
		assertEquals(BERLIN, row.getText().toString());
		row.performClick();
		// a second tap before the row is bound again
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The click stores the city, makes it the default and fetches its first weather.
		assertTrue(settings.getWeatherCityList().contains(BERLIN));
		assertEquals(BERLIN, settings.getDefaultWeatherCity());
		// The temperature is stored as a whole-number string, possibly negative.
		assertTrue(settings.getTempC(BERLIN).matches("-?\\d+"));
		assertNotNull(settings.getLastWeatherJsonAssets(BERLIN).getData().getCurrentCondition());
	}

	@Test
	public void weatherShownOnWeatherScreenAndInWidget() {
		addCity(BERLIN);
		// Fetches and stores the weather synchronously, before the screen opens.
		Manager.getInstance(app).searchCityWeatherAsset(BERLIN);
		String temp = settings.getTemp();
		assertTrue(temp.matches("-?\\d+"));

		WeatherTabActivity activity = Robolectric.buildActivity(WeatherTabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Berlin", ((TextView) activity.findViewById(R.id.weatherCity)).getText().toString());
		assertEquals(temp + "\u00B0", ((TextView) activity.findViewById(R.id.weatherTemp)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.weatherIcon)).getDrawable());
		// The hourly list has eight rows for the server's reply.
		assertEquals(8, ((ListView) activity.findViewById(R.id.weatherHours)).getAdapter().getCount());

		// the widget's info bitmap draws the temperature and, after it, the code's icon
		settings.setShowCity(true);
		Bitmap info = Utils.buildImage_new(app, Color.WHITE, settings);
		// Robolectric's shadow bitmap records drawing calls in its description, so finding wwo_
		// there shows a weather icon was drawn.
		assertTrue(shadowOf(info).getDescription().contains("wwo_"));
	}

	@Test
	public void firstWeatherSearchOfACityStoresItsWeather() {
		ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
		// Searching a city not yet added still stores its temperature and weather.
		assertNotNull(Manager.getInstance(app).searchCityWeather(BERLIN));
		assertTrue(settings.getTempC(BERLIN).matches("-?\\d+"));
		assertNotNull(settings.getLastWeatherJsonAssets(BERLIN).getData().getCurrentCondition());
		service.destroy();
	}

	@Test
	public void refreshOnlyWhenLastUpdateIsOlderThanAnHour() throws Exception {
		addCity(BERLIN);
		settings.setUpdateAction(WidgetUpdateService.ACTION_UPDATE_NORMAL);
		// A marker temperature plus an update time of now: a normal update that did refresh would
		// overwrite the marker.
		settings.setTempC(BERLIN, "none");
		settings.setLastWeatherUpdate();
		new GenericClockWidget().onReceive(app, new Intent(WidgetUpdateService.ACTION_UPDATE_NORMAL));
		// A fixed sleep gives any refresh time to finish; the marker must survive because the last
		// update is recent.
		Thread.sleep(500);
		assertEquals("none", settings.getTempC(BERLIN));

		// Back-dates the last update by 7,200,000 ms (2 × 3600 × 1000), two hours, under the key
		// and format read back.
		String twoHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
		app.getSharedPreferences("com.obvidex.clockwidget.com_preferences", 0).edit().putString("LastWeatherUpdate", twoHoursAgo).commit();
		new GenericClockWidget().onReceive(app, new Intent(WidgetUpdateService.ACTION_UPDATE_NORMAL));
		// Polls up to 100 × 100 ms, about 10 seconds, for the marker to be replaced.
		for (int i = 0; i < 100 && settings.getTempC(BERLIN).equals("none"); i++)
			Thread.sleep(100);
		assertNotEquals("none", settings.getTempC(BERLIN));
		// The refresh stamped a new update time, so another one is not due.
		assertFalse(settings.shouldUpdateWeather());
	}

	@Test
	public void unknownCity() {
		// The server's search for an unknown name parses to an empty list.
		assertTrue(Utils.parseWeatherCityRequest(Manager.getInstance(app).searchCity("Atlantis")).isEmpty());
		addCity("Atlantis");
		WeatherTabActivity activity = Robolectric.buildActivity(WeatherTabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen shows an error description, and the temperature stays empty.
		assertTrue(((TextView) activity.findViewById(R.id.weatherDesc)).getText().toString().startsWith("Unable to find"));
		assertEquals("", settings.getTemp());
	}

	@Test
	public void lastCityIsRemovedFromTheWeatherScreen() {
		addCity(BERLIN);
		WeatherTabActivity activity = Robolectric.buildActivity(WeatherTabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Opens the submenu, then delivers the delete item directly as a fake menu item.
		activity.findViewById(R.id.submenu).performClick();
		activity.onMenuItemClick(new RoboMenuItem(R.id.action_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming deletion of the only city finishes the screen and clears the default.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(settings.getWeatherCityList().isEmpty());
		assertEquals("", settings.getDefaultWeatherCity());
	}
}
