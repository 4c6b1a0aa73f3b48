package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.services.WidgetJob;
import com.obvidex.clockwidget.services.WidgetWorker;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerInitializer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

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
	public void hostUpdateRedrawsTheWidgetsOfItsSize() throws Exception {
		Settings.getInstance(ctx).setFontColor(0xffff00ff);
		int id = widgets.createWidget(GenericClockWidget.class, R.layout.widget_new);
		Screens.settle();
		assertEquals(0xffff00ff, ((TextClock) widgets.getViewFor(id).findViewById(R.id.clock)).getCurrentTextColor());
	}

	@Test
	public void largeInfoImageGrowsDownwardByTheBackgroundsShape() throws Exception {
		int id = place(GenericClockWidgetLarge.class, StarterActivityLarge.class, R.layout.widget_large_new);
		ctx.sendBroadcast(new Intent(Settings.getInstance(ctx).getUpdateAction()));
		Screens.settle();
		// the large background is wider than tall: 80 dp times height/width are added below it
		Bitmap bg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bg2_large);
		int height = bg.getHeight() + (int) (80f * bg.getHeight() / bg.getWidth() * ctx.getResources().getDisplayMetrics().density);
		ImageView info = (ImageView) widgets.getViewFor(id).findViewById(R.id.add_info);
		assertEquals(height, ((BitmapDrawable) info.getDrawable()).getBitmap().getHeight());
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

	/** What a tap on the drawn widget starts. */
	Intent tap(int id) {
		ctx.sendBroadcast(new Intent(WidgetUpdateService.ACTION_UPDATE));
		Screens.settle();
		widgets.getViewFor(id).findViewById(R.id.bg).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tapOpensWeatherTheAlarmClockOrTheChosenApp() throws Exception {
		int id = place(GenericClockWidget.class, StarterActivity.class, R.layout.widget_new);
		Settings settings = Settings.getInstance(ctx);
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		pm.addActivityIfNotPresent(new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock"));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("org.example.notes", "org.example.notes.Main");
		pm.addActivityIfNotPresent(launch.getComponent());
		pm.addIntentFilterForActivity(launch.getComponent(), new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		settings.setRunPackageName("org.example.notes");

		assertEquals("com.android.deskclock.DeskClock", tap(id).getComponent().getClassName());
		settings.setRunAlarmOnclick(false);
		assertEquals("org.example.notes.Main", tap(id).getComponent().getClassName());
		settings.setWeatherCity("Berlin, Germany");
		assertEquals(WeatherTabActivity.class.getName(), tap(id).getComponent().getClassName());
	}

	@Test
	public void periodicWorkerAndUnlockRedrawTheWidget() throws Exception {
		// the system creates the app's providers at start; WorkManager's initialises it
		Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.obvidex.clockwidget.workmanager-init");
		int id = place(GenericClockWidget.class, StarterActivity.class, R.layout.widget_new);
		List<WorkInfo> work = WorkManager.getInstance().getWorkInfosForUniqueWork("WidgetWorker").get();
		assertEquals(1, work.size());

		Settings.getInstance(ctx).setFontColor(0xff0000ff);
		new WidgetWorker(ctx, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
				new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null)).doWork();
		Screens.settle();
		assertEquals(0xff0000ff, ((TextClock) widgets.getViewFor(id).findViewById(R.id.clock)).getCurrentTextColor());

		Settings.getInstance(ctx).setFontColor(0xff00ffff);
		ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Screens.settle();
		assertEquals(0xff00ffff, ((TextClock) widgets.getViewFor(id).findViewById(R.id.clock)).getCurrentTextColor());
	}

	@Test
	public void bootAndTheJobStartTheServices() throws Exception {
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.settle();
		assertEquals(WidgetService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		Robolectric.buildService(WidgetService.class).create();
		Robolectric.buildService(WidgetJob.class).create().get().onStartJob(null);
		Intent starter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ServiceStarterActivity.class.getName(), starter.getComponent().getClassName());
		assertTrue((starter.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Robolectric.buildActivity(ServiceStarterActivity.class, starter).create();
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), update.getComponent().getClassName());
		WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class, update).create().startCommand(0, 1).get();
		assertEquals("Syncing...", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
	}

	@Test
	public void newWidgetStartsFromTheDefaultTextPosition() throws Exception {
		Settings settings = Settings.getInstance(ctx);
		place(GenericClockWidget.class, StarterActivity.class, R.layout.widget_new);
		int x = settings.getTextPosX(), paddingLeft = settings.getTextPaddingLeft();
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
		Screens.settle();
		for (int i = 0; i < 3; i++)
			a.mViewPages.get(2).findViewById(R.id.buttonVTextRight).performClick();
		assertNotEquals(paddingLeft, settings.getTextPaddingLeft());
		place(GenericClockWidget.class, StarterActivity.class, R.layout.widget_new);
		assertEquals(x, settings.getTextPosX());
		assertEquals(paddingLeft, settings.getTextPaddingLeft());
	}

	@Test
	public void acceptSchedulesOneMinuteUpdateAlarmOnce() throws Exception {
		for (int i = 0; i < 2; i++) {
			int id = widgets.createWidget(GenericClockWidget.class, R.layout.widget_new);
			ColorConfigure color = Robolectric.buildActivity(ColorConfigure.class, new Intent()
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("code", "06")).setup().get();
			color.onAcceptClick(null);
		}
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(60000, alarms.get(0).getIntervalMs());
		assertEquals(WidgetUpdateService.ACTION_UPDATE, shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
	}
}
