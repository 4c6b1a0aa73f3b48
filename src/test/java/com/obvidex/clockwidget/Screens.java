package com.obvidex.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Test support: drives started activities the way the system would, and reads what they show. */
public class Screens {

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void settle(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets posted work and short background tasks finish. */
	public static void settle() {
		int[] n = { 0 };
		settle(() -> ++n[0] > 6);
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The texts a user sees on the screen, top to bottom. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			// every row of a list, also those scrolled out of sight
			Adapter rows = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < rows.getCount(); i++)
				collect(rows.getView(i, null, (ViewGroup) v), sb);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
