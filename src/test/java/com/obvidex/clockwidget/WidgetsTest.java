package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	Context ctx;
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Settings.destroy();
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
	}

	/** Places a widget through its configure activity, the way the host does; returns the id. */
	int place(Class<? extends BaseClockWidget> provider, Class<? extends Activity> starter, int layout) throws Exception {
		int id = widgets.createWidget(provider, layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(starter, configure).setup();
		Activity category = Screens.follow(c.get());
		assertTrue(category instanceof CategoryConfigure);
		c.pause().resume();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(id, Settings.getInstance(ctx).getLastAppWidgetId());
		return id;
	}

	@Test
	public void eachSizeIsPlacedAndDrawn() throws Exception {
		Object[][] sizes = {
				{ GenericClockWidget.class, StarterActivity.class, R.layout.widget_new, R.layout.widget_new_clockopia },
				{ GenericClockWidgetMedium.class, StarterActivityMedium.class, R.layout.widget_new, R.layout.widget_new_clockopia },
				{ GenericClockWidgetMedium5x1.class, StarterActivityMedium5x1.class, R.layout.widget_medium5x1_new, R.layout.widget_medium5x1_new_clockopia },
				{ GenericClockWidgetLarge.class, StarterActivityLarge.class, R.layout.widget_large_new, R.layout.widget_large_new_clockopia } };
		for (Object[] size : sizes) {
			@SuppressWarnings("unchecked")
			int id = place((Class<? extends BaseClockWidget>) size[0], (Class<? extends Activity>) size[1], (Integer) size[2]);
			Settings.getInstance(ctx).setFontColor(0xff00ff00);
			ctx.sendBroadcast(new Intent(Settings.getInstance(ctx).getUpdateAction()));
			Screens.settle();
			View v = widgets.getViewFor(id);
			assertEquals(size[0].toString(), size[3], Settings.getInstance(ctx).getWidgetLayout());
			TextClock clock = (TextClock) v.findViewById(R.id.clock);
			assertEquals(0xff00ff00, clock.getCurrentTextColor());
			assertNotNull(((ImageView) v.findViewById(R.id.bg)).getDrawable());
			assertTrue(((ImageView) v.findViewById(R.id.add_info)).getDrawable() instanceof BitmapDrawable);
		}
	}

	@Test
	public void timeChangeReachesTheRegisteredReceiverAndRedraws() throws Exception {
		int id = place(GenericClockWidget.class, StarterActivity.class, R.layout.widget_new);
		Robolectric.buildService(WidgetService.class).create();
		Settings.getInstance(ctx).setFontColor(0xffff0000);
		ctx.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		Screens.settle();
		TextClock clock = (TextClock) widgets.getViewFor(id).findViewById(R.id.clock);
		assertEquals(0xffff0000, clock.getCurrentTextColor());
	}
}
