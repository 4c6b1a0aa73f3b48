/*
 * Drives the app's start-up screens under Robolectric against a local server whose address is
 * written into Settings before each test. The first test walks launcher, intro and category list
 * on a first run, then checks that a second launch ends on the category list. The second sends two
 * push broadcasts to the app's own package and checks that only the one carrying a message is
 * turned into a notification that opens the launcher.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.obvidex.clockwidget.config.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Started fresh for each test and stopped in stopServer; its base URL is what Settings
		// points the app at.
		server = StandInServer.start(0);
		Settings.getInstance(RuntimeEnvironment.getApplication()).setServerUrl(server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void firstRunShowsIntroThenCategoriesLaterRunsGoStraightThere() throws Exception {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Screens.follow starts whatever the launcher asked for; on a first run that must be the
		// intro, with the first-run flag still set.
		Activity intro = Screens.follow(launcher);
		assertTrue(intro instanceof IntroActivity);
		assertTrue(Settings.getInstance(intro).isFirstRun());

		// Pressing the intro's done button clears the first-run flag and opens the category list.
		intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		final Activity categories = Screens.follow(intro);
		assertTrue(categories instanceof CategoryConfigure);
		assertFalse(Settings.getInstance(categories).isFirstRun());
		final ListView list = (ListView) categories.findViewById(R.id.categoryList);
		// Waits until the list has an adapter, since the categories arrive asynchronously.
		Screens.settle(() -> list.getAdapter() != null);
		String shown = Screens.texts(list);
		assertTrue(shown, shown.contains("My Widgets"));
		assertTrue(shown, shown.contains("Nature"));

		// Two hops from a new launcher end on CategoryConfigure once the first run is over.
		Activity again = Screens.follow(Screens.follow(Robolectric.buildActivity(LauncherActivity.class).setup().get()));
		assertEquals(CategoryConfigure.class, again.getClass());
	}

	@Test
	public void pushedMessageIsNotifiedAndOpensTheApp() {
		Context ctx = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName());
		// Sends a copy carrying only "from", so that extra does not reach the second broadcast;
		// with no "message" nothing may be notified.
		ctx.sendBroadcast(new Intent(push).putExtra("from", "sender"));
		Screens.settle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// Adds "message" to the original intent; the notification then has the app name as title,
		// the message as text, and opens LauncherActivity.
		ctx.sendBroadcast(push.putExtra("message", "New widgets are in"));
		Screens.settle();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(ctx.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals("New widgets are in", shadowOf(shown).getContentText());
		assertEquals(LauncherActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
