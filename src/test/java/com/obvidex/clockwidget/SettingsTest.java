/*
 * Drives SettingsActivity under Robolectric and follows each change to three places: the stored
 * Settings, the preview in the activity and, after the "Done" button, the view of the placed
 * widget. Each test starts with a widget created for GenericClockWidget whose id and update action
 * are stored in Settings. The helpers switch ViewPager pages, fetch the latest dialog, click list
 * rows and the positive button, and let posted and background work run between steps. The tests
 * cover font colour, font type, time and date format, image filters with the border, and the help
 * and reset buttons.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.widgets.MultiSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;


import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/** The settings screen: each control changes the preview and, after "Done", the placed widget. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * ViewPager page indices used by page(); indices 0 and 4 are not visited here.
	 */
	static final int EFFECTS = 1, GENERAL = 2, FONTS = 3, ABOUT = 5;
	Context ctx;
	Settings settings;
	ShadowAppWidgetManager widgets;
	int widgetId;

	@Before
	public void placeWidget() {
		ctx = RuntimeEnvironment.getApplication();
		// destroy() comes before getInstance, so this test's Settings is obtained after it.
		Settings.destroy();
		settings = Settings.getInstance(ctx);
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// Creates a widget for GenericClockWidget and stores its id, so done() can read back that
		// same widget's view.
		widgetId = widgets.createWidget(GenericClockWidget.class, R.layout.widget_new);
		settings.setUpdateAction(WidgetUpdateService.ACTION_UPDATE_NORMAL);
		settings.setLastAppWidgetId(widgetId);
	}

	/**
	 * Settles after setup so the first page's asynchronous work has run.
	 */
	SettingsActivity open() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Screens.settle();
		return a;
	}

	/**
	 * Jumps without animation and returns the activity's own view for that page index.
	 */
	View page(SettingsActivity a, int index) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(index, false);
		Screens.settle();
		return a.mViewPages.get(index);
	}

	AlertDialog dialog() {
		Screens.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Builds the row view for the click and passes the position as the id too.
	 */
	void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Screens.settle();
	}

	void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
	}

	/** Presses "Done" on the widget page and returns what the placed widget shows. */
	View done(SettingsActivity a) {
		// The finish button lives on the GENERAL page, so that page is shown first.
		page(a, GENERAL).findViewById(R.id.finish).performClick();
		Screens.settle();
		assertTrue(a.isFinishing());
		// The view the app last gave the shadow manager for this widget id.
		return widgets.getViewFor(widgetId);
	}

	/**
	 * Depth first; returns the first TextView whose text equals the given text exactly, or null.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Reports whichever pattern the clock uses in its current 12/24-hour mode.
	 */
	static String format(TextClock clock) {
		return (clock.is24HourModeEnabled() ? clock.getFormat24Hour() : clock.getFormat12Hour()).toString();
	}

	@Test
	public void colourPickedInTheDialogColoursPreviewAndWidget() {
		SettingsActivity a = open();
		withText(page(a, FONTS), ctx.getString(R.string.font_color)).performClick();
		AlertDialog d = dialog();
		// top right of the saturation/value square, on the hue of the starting white: pure red
		View square = d.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		long t = SystemClock.uptimeMillis();
		square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
		ok(d);
		// The same red must be stored, on the preview clock and on the widget clock after done().
		assertEquals(0xffff0000, settings.getFontColor());
		assertEquals(0xffff0000, ((TextClock) a.findViewById(R.id.clock)).getCurrentTextColor());
		assertEquals(0xffff0000, ((TextClock) done(a).findViewById(R.id.clock)).getCurrentTextColor());
	}

	@Test
	public void fontTypeChoosesTheWidgetLayoutVariant() {
		SettingsActivity a = open();
		page(a, FONTS).findViewById(R.id.setFontType).performClick();
		AlertDialog d = dialog();
		// Row 3 of the font list stores "font2.ttf".
		pick((ListView) d.findViewById(R.id.list), 3);
		ok(d);
		assertEquals("font2.ttf", settings.getTimeFont());
		done(a);
		// The layout variant is read after done(), so the chosen font's layout is set when the
		// widget is written.
		assertEquals(R.layout.widget_new_font2, settings.getWidgetLayout());
	}

	@Test
	public void timeFormatReachesPreviewAndWidget() {
		SettingsActivity a = open();
		View general = page(a, GENERAL);
		general.findViewById(R.id.setTimeFormat).performClick();
		AlertDialog d = dialog();
		((RadioGroup) d.findViewById(R.id.timeFormat)).check(R.id.radio1);
		// Toggles the leading-zero box; the preview below updates before OK is pressed.
		d.findViewById(R.id.checkLeadZero).performClick();
		Screens.settle();
		// With the 12-hour radio and that toggle the pattern is "h:mm", on the preview now and on
		// the widget later.
		assertEquals("h:mm", format((TextClock) a.findViewById(R.id.clock)));
		ok(d);
		assertEquals(ctx.getString(R.string.time_format_12), ((TextView) general.findViewById(R.id.timeFormatDemo)).getText().toString());
		assertEquals("h:mm", format((TextClock) done(a).findViewById(R.id.clock)));
	}

	@Test
	public void chosenDateFormatShowsOnPreviewAndWidget() {
		SettingsActivity a = open();
		page(a, GENERAL).findViewById(R.id.setDateFormat).performClick();
		AlertDialog d = dialog();
		// Row 5 of the date list stores "yyyy/MM/dd".
		pick((ListView) d.findViewById(R.id.list), 5);
		ok(d);
		assertEquals("yyyy/MM/dd", settings.getDateFormat());
		TextClock preview = (TextClock) a.findViewById(R.id.date);
		assertEquals("yyyy/MM/dd", format(preview));
		TextClock widgetDate = (TextClock) done(a).findViewById(R.id.date);
		assertEquals("yyyy/MM/dd", format(widgetDate));
		assertEquals(View.VISIBLE, widgetDate.getVisibility());
		// The widget date is visible and its text has the 4/2/2 digit shape of that pattern.
		assertTrue(widgetDate.getText().toString().matches("\\d{4}/\\d{2}/\\d{2}"));
	}

	@Test
	public void filterChoicesAreStoredAppliedKeptAndReplacedBorderFollows() {
		// Created before the activity so getFilters can be checked as the settings change.
		WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
		SettingsActivity a = open();
		View effects = page(a, EFFECTS);
		Spinner single = (Spinner) effects.findViewById(R.id.filtersSpinner);
		int sepia = -1, gray = -1, vignette = -1;
		// Finds each filter's position by its name in the single spinner; a missing name stays -1.
		for (int i = 0; i < single.getAdapter().getCount(); i++) {
			String name = (String) single.getAdapter().getItem(i);
			sepia = name.equals("Sepia") ? i : sepia;
			gray = name.equals("Grayscale") ? i : gray;
			vignette = name.equals("Vignette") ? i : vignette;
		}
		// No filter is stored before the first pick.
		assertEquals("", settings.getFilterName());
		single.setSelection(sepia);
		Screens.settle();
		assertEquals("Sepia", settings.getFilterName());
		// A single pick gives exactly one filter of the matching type.
		assertEquals(1, service.getFilters().size());
		assertTrue(service.getFilters().get(0) instanceof GPUImageSepiaFilter);

		((MultiSpinner) effects.findViewById(R.id.filters_multi_spinner)).performClick();
		AlertDialog d = dialog();
		// Reuses the single spinner's indices, so both lists must hold the filters in the same
		// order.
		pick(d.getListView(), vignette);
		pick(d.getListView(), gray);
		ok(d);
		// Vignette was clicked first, yet the stored name is "Grayscale,Vignette": MultiSpinner
		// joins checked names in item order, and the filters follow that order.
		assertEquals("Grayscale,Vignette", settings.getFilterName());
		assertTrue(service.getFilters().get(0) instanceof GPUImageGrayscaleFilter);
		assertTrue(service.getFilters().get(1) instanceof GPUImageVignetteFilter);
		// a new page keeps the several-filters choice; a single pick, "Normal" too, replaces it
		page(open(), EFFECTS);
		assertEquals("Grayscale,Vignette", settings.getFilterName());
		// Position 0 stores "Normal" and replaces the several-filters choice.
		single.setSelection(0);
		Screens.settle();
		assertEquals("Normal", settings.getFilterName());
		// border on, then off again: the preview frame follows
		effects.findViewById(R.id.checkWithBorder).performClick();
		effects.findViewById(R.id.checkWithBorder).performClick();
		// Two clicks leave the box as it began; the frame's background must then be this exact
		// colour value.
		assertEquals(0x00f1f1f1, ((ColorDrawable) a.findViewById(R.id.container).getBackground()).getColor());
		// GPU rendering needs OpenGL, missing here: the failure is caught and the background still drawn
		assertNotNull(((ImageView) done(a).findViewById(R.id.bg)).getDrawable());
	}

	@Test
	public void helpOpensAndResetRestoresDefaultsKeepingTheBackground() throws Exception {
		// An android.resource URI to a bundled drawable, stored as the background before the
		// screen opens.
		String background = "android.resource://" + ctx.getPackageName() + "/drawable/" + R.drawable.bg2_large;
		settings.saveBackgroundUrl(background);
		settings.setFontColor(0xff00ff00);
		settings.setDateFormat("yyyy.MM.dd");
		SettingsActivity a = open();
		page(a, ABOUT).findViewById(R.id.showHelp).performClick();
		// The help button must start HelpActivity, whose screen contains the "Placing the widget"
		// text.
		android.app.Activity help = Screens.follow(a);
		assertTrue(help instanceof HelpActivity);
		assertTrue(Screens.texts(help.getWindow().getDecorView()).contains("Placing the widget"));

		page(a, GENERAL).findViewById(R.id.buttonReset).performClick();
		Screens.settle();
		assertTrue(a.isFinishing());
		// Reset restores white and "EEEE, MMMM d", keeps the stored background, finishes the
		// screen and starts CategoryConfigure.
		assertEquals(0xffffffff, settings.getFontColor());
		assertEquals("EEEE, MMMM d", settings.getDateFormat());
		assertEquals(background, settings.getBackgroundUrl());
		assertEquals(CategoryConfigure.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
