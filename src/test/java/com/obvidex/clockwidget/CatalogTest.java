/*
 * Exercises the catalog flow under Robolectric against a local server: category list, then the
 * catalog of one category, then choosing a picture and a font colour. Each test resets Settings,
 * starts the server and stores its base URL; tearDown stops it. The first test follows the started
 * intents from CategoryConfigure to ColorConfigure and on to SettingsActivity, checking the stored
 * background URL and that its bitmap loads. The others cover a stopped server, where stored
 * categories are shown, and a screen recreation that keeps the colour chosen through the picker
 * dialog.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.SaleItem;
import com.obvidex.clockwidget.services.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before getInstance so this test's Settings is obtained after destroy().
		Settings.destroy();
		server = StandInServer.start(0);
		Settings.getInstance(RuntimeEnvironment.getApplication()).setServerUrl(server.getBaseUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	ListView categories(Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.categoryList);
		// Screens.settle idles the main looper in 50 ms rounds, up to 200, until the list has an
		// adapter.
		Screens.settle(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void categoryThenPictureBecomesTheBackground() throws Exception {
		// a placed widget, as the host hands it in
		int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(GenericClockWidget.class, R.layout.widget_new);
		Activity main = Robolectric.buildActivity(CategoryConfigure.class, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("WIDGETS_UPDATE_ACTION", "")).setup().get();
		ListView list = categories(main);
		assertTrue(Screens.texts(list).contains("Cities"));
		// Scans every row, not only those drawn; if several start with "Cities" the last one wins,
		// and none leaves -1.
		int cities = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (Screens.texts(list.getAdapter().getView(i, null, list)).startsWith("Cities"))
				cities = i;
		list.performItemClick(null, cities, 0);
		Intent catalog = shadowOf(main).peekNextStartedActivity();
		// The click must start the catalog with the category code "11"; peek leaves the intent for
		// Screens.follow below.
		assertEquals("11", catalog.getStringExtra("code"));
		final Activity color = Screens.follow(main);
		assertTrue(color instanceof ColorConfigure);

		final RecyclerView rows = (RecyclerView) color.findViewById(R.id.widget_List);
		// Waits for both the adapter and at least one drawn row, since getChildAt(0) is read next.
		Screens.settle(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
		assertEquals(2, rows.getAdapter().getItemCount());
		SaleItem item = (SaleItem) rows.getChildAt(0).findViewById(R.id.catalog_image).getTag();
		// The image view's tag carries the row's SaleItem; its purchase path is built on the
		// server's base URL.
		assertEquals(server.getBaseUrl() + "img/widgets/11/harbour_lights.png", item.path_purchase);
		rows.getChildAt(0).findViewById(R.id.catalog_image).performClick();
		// Tapping the picture finishes ColorConfigure; the loop waits for that.
		Screens.settle(() -> color.isFinishing());

		Settings settings = Settings.getInstance(color);
		assertEquals(item.path_purchase, settings.getBackgroundUrl());
		// Loads the stored URL synchronously to prove the picture is reachable, not only stored.
		Bitmap bg = WidgetService.getBitmapSync(color, settings.getBackgroundUrl());
		assertNotNull(bg);
		assertEquals(SettingsActivity.class.getName(), shadowOf(color).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownFallsBackToTheStoredCategories() throws Exception {
		server.stop();
		Activity main = Robolectric.buildActivity(CategoryConfigure.class).setup().get();
		String shown = Screens.texts(categories(main));
		assertTrue(shown, shown.contains("Nature"));
		assertTrue(shown, shown.contains("My Widgets"));
		assertFalse(shown, shown.contains("Cities"));
		// Restarted so that tearDown has a running server to stop.
		server = StandInServer.start(0);
	}

	@Test
	public void colourPickerAndAcceptKeepTheChosenColour() throws Exception {
		Settings.getInstance(RuntimeEnvironment.getApplication()).setFontColor(0xff00ff00);
		int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(GenericClockWidget.class, R.layout.widget_new);
		ActivityController<ColorConfigure> controller = Robolectric.buildActivity(ColorConfigure.class, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("code", "11")).setup();
		// turned, the screen keeps its widget and catalog
		Activity color = controller.recreate().get();
		RecyclerView rows = (RecyclerView) color.findViewById(R.id.widget_List);
		// The recreated screen must reload its catalog of two items for code "11".
		Screens.settle(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
		assertEquals(2, rows.getAdapter().getItemCount());
		((ColorConfigure) color).onChooseColorClick(null);
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The picker is accepted unchanged, so it must hand back the stored colour.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((ColorConfigure) color).onAcceptClick(null);
		Screens.settle();
		assertTrue(color.isFinishing());
		// After accept the screen finishes and the green set at the start is still stored.
		assertEquals(0xff00ff00, Settings.getInstance(color).getFontColor());
	}
}
