/*
 * Runs the app from its launcher activity against a StandInServer and prints each screen it
 * reaches. Integer.getInteger reads the port system property, falling back to 0 for any free port.
 * The loop presses Done on the intro and stops at the category screen once its list adapter is
 * set. Screens.follow supplies the next screen, and a null ends the walk.
 */
package com.obvidex.clockwidget;

import android.app.Activity;
import android.widget.ListView;

import com.obvidex.clockwidget.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The README's start command: starts the stand-in server, launches the app from its launcher
 * activity, follows the screens it opens (pressing Done on the intro) and prints each one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
		Settings.getInstance(RuntimeEnvironment.getApplication()).setServerUrl(server.getBaseUrl());
		System.out.println("Stand-in server: " + server.getBaseUrl());
		Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
			if (screen instanceof IntroActivity) {
				System.out.print(Screens.texts(screen.getWindow().getDecorView()));
				System.out.println("(pressing Done)");
				screen.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
			}
			if (screen instanceof CategoryConfigure) {
				final ListView list = (ListView) screen.findViewById(R.id.categoryList);
				Screens.settle(() -> list.getAdapter() != null);
				System.out.print(Screens.texts(screen.getWindow().getDecorView()));
				// Stops here because the category screen ends the walk.
				break;
			}
			screen = Screens.follow(screen);
		}
		server.stop();
	}
}
