/*
 * Builds the clock widget's RemoteViews from the values in Settings and pushes them to
 * AppWidgetManager, either synchronously or through an AsyncTask that loads bitmaps off the main
 * thread and applies them on it. On Android O and later each start command puts the service in the
 * foreground with a low-importance notification, and a handler drops that state about 200 ms
 * later. The class keeps static state that all callers share: the running instance, the mUpdating
 * guard that lets only one asynchronous update run at a time, and the formats that setParams fills
 * in. setupPreviewClockWidget applies the same settings to live TextClock views so an in-app
 * preview matches the widget.
 */
package com.obvidex.clockwidget.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextClock;

import com.obvidex.clockwidget.BaseClockWidget;
import com.obvidex.clockwidget.ColorConfigure;
import com.obvidex.clockwidget.GenericClockWidgetMedium;
import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.WeatherTabActivity;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class WidgetUpdateService extends Service {
    /**
     * Action strings that updateStatic compares with the stored update action to choose a layout;
     * WidgetWorker also broadcasts ACTION_UPDATE.
     */
    public static final String ACTION_UPDATE = "com.obvidex.clockwidget.action.UPDATE";
    public static final String ACTION_UPDATE_MEDIUM = "com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM";
    public static final String ACTION_UPDATE_LARGE = "com.obvidex.clockwidget.action.UPDATE_LARGE";
    public static final String ACTION_UPDATE_MEDIUM5x1 = "com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1";
    public static String ACTION_UPDATE_NORMAL = "com.obvidex.clockwidget.action.UPDATE_NORMAL";
    /**
     * onCreate replaces this with the update action from Settings, while WIDGETS_UPDATE_ACTION
     * keeps the normal action.
     */
    public static String ACTION_UPDATE_WIDGET = ACTION_UPDATE_NORMAL;
    public static String WIDGETS_UPDATE_ACTION = ACTION_UPDATE_NORMAL;
    /**
     * The hash of this ID also serves as the foreground notification ID, so every start reuses one
     * notification.
     */
    public static String NOTIFICATION_CHANNEL_ID = "com.obvidex.clockwidget.action.UPDATE";
    /**
     * onCreate overwrites this, and startInForeground appends the current time in milliseconds
     * before using it as the channel name.
     */
    public static String NOTIFICATION_CHANNEL_NAME = ACTION_UPDATE_WIDGET;
    public static String NOTIFICATION_CHANNEL_DESC = "";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * object is alive.
     */
    public static WidgetUpdateService instance;
    public static final String ACTION_INIT = "com.obvidex.clockwidget.action.INIT";
    /**
     * Both handlers are built with the no-argument constructor, so they post to the looper of the
     * thread that constructs the service.
     */
    Handler mHeartBeatHandler = new Handler();
    Handler mForegroundStopHandler = new Handler();

    /**
     * stopForeground(true) also removes the "Syncing..." notification, so it shows only briefly.
     */
    private Runnable mRunnableForegroundStop = new Runnable() {
        @Override
        public void run() {
            stopForeground(true);
        }
    };

    public static WidgetUpdateService getInstance() {
        return instance;
    }

    private static final String TAG = WidgetUpdateService.class.getSimpleName();

    /**
     * These statics are filled in by setParams, which onCreate and updateStatic call before they
     * read them.
     */
    private static String hoursFormat;

    private static final String FORMAT_24_HOURS = "kk:mm";
    private static final String FORMAT_12_HOURS = "hh:mm";

    private static Calendar mCalendar;

    private static String amText;
    private static String pmText;
    /**
     * Set to false in onCreate and onStartCommand and to true in onDestroy.
     */
    private static boolean isSToped = false;
    private static int TIMEOUT = 20000;

    public static final String ACTION_CONFIGURE = "com.obvidex.clockwidget.action.CONFIGURE";

    /**
     * Shared across every caller of updateStatic: it is set before the background task starts and
     * cleared in onPostExecute, so any call made in between returns without doing anything.
     */
    public static AtomicBoolean mUpdating = new AtomicBoolean(false);
    @Override
    public void onCreate() {
        super.onCreate();
        // The update action comes from Settings here, so the filter gains whatever action is
        // stored when the service is created.
        instance = this;
        isSToped = false;
        setParams(this);
        ACTION_UPDATE_WIDGET = Settings.getInstance(this).getUpdateAction();
        NOTIFICATION_CHANNEL_NAME = Settings.getInstance(this).getUpdateAction();
        sIntentFilter.addAction(ACTION_UPDATE_WIDGET);
    }

    /**
     * Built once when the class loads, with system time, time zone, date, locale and unlock
     * broadcasts plus the configure action; onCreate adds the stored update action to it.
     */
    public static final IntentFilter sIntentFilter;
    static {
        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        sIntentFilter.addAction(ACTION_CONFIGURE);
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent /* Intent from Widget */, int flags, int startId) {
        // The base implementation calls onStart, so each start command also posts private message
        // 100.
        super.onStartCommand(intent, flags, startId);
        isSToped = false;
        // On Android O and later a started service has to enter the foreground, so this runs on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startInForeground();

        return Service.START_FLAG_REDELIVERY;
    }

    /**
     * A tap on the notification opens ColorConfigure when no weather city is stored (null or
     * empty) and WeatherTabActivity otherwise.
     */
    private void startInForeground() {
        PendingIntent contentIntent;
        String urlWeather = Settings.getInstance(this).getWeatherCity();
        Intent notificationIntent;

        if (urlWeather == null || urlWeather.equals(""))
            notificationIntent = new Intent(this, ColorConfigure.class);
        else
            notificationIntent = new Intent(this, WeatherTabActivity.class);

        contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_small)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText("Syncing...")
                .setTicker("Syncing...")
                .setContentIntent(contentIntent).build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The timestamp makes the channel name differ on each call while the ID stays fixed,
            // and the channel must exist before startForeground posts a notification on O and
            // later.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME + System.currentTimeMillis(), NotificationManager.IMPORTANCE_LOW);
            chan.setDescription(NOTIFICATION_CHANNEL_DESC);
            chan.enableVibration(false);
            chan.enableLights(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any failure while creating the channel is swallowed, so startForeground is still
            // attempted.
            try {
                notificationManager.createNotificationChannel(chan);
            } catch (Exception e) {

            }
        }

        // Drop the foreground state shortly after it has been entered
        mForegroundStopHandler.postDelayed(mRunnableForegroundStop, 200);
        // The stop runnable is queued on this same thread, so it cannot run until this method has
        // returned and startForeground has been called.
        try {
            startForeground(Math.abs(NOTIFICATION_CHANNEL_ID.hashCode()), notification);
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        isSToped = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Posts private message 100 each time the service is started; onStartCommand calls this
        // through super.
        sendPrivateMessage(100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void update(String widget_view) {
        // A null manager and an ID of -1 are the values meaning "no specific widget".
        update(widget_view, null, -1);
    }

    /**
     * Builds the full widget view synchronously on the caller's thread. The background comes from
     * WidgetService's cache when that service is running, and is loaded with getBitmapSync when
     * the cache gives nothing.
     */
    public static RemoteViews createWidgetRemoteView(final Context ctx) {
        Bitmap bmpBackgound;
        int layout = Settings.getInstance(ctx).getWidgetLayout();
        RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
        if (WidgetService.getInstance() != null)
            bmpBackgound = WidgetService.getInstance().getBackgroundBmp(Settings.getInstance(ctx).getBackgroundUrl());
        else
            bmpBackgound = null;

        if (bmpBackgound == null)
            bmpBackgound = WidgetService.getBitmapSync(ctx, Settings.getInstance(ctx).getBackgroundUrl());

        // Exceptions and Errors such as OutOfMemoryError from building the image are only logged,
        // so add_info gets no bitmap but the rest of the view is still built.
        try {
            views.setImageViewBitmap(R.id.add_info,
                    Utils.buildImage_new(ctx, Settings.getInstance(ctx).getFontColor(), Settings.getInstance(ctx)));
        } catch (Exception e) {
            Log.d(TAG, "updateAppWidget error: " + e);
        } catch (Error e) {
            Log.d(TAG, "updateAppWidget error: " + e);
        }

        // A border gives the container a light grey fill with alpha 0x90 (about 56% opaque); with
        // no border the same colour has alpha 0, so it is fully transparent.
        if (Settings.getInstance(ctx).hasBorder())
            views.setInt(R.id.container, "setBackgroundColor", Color.parseColor("#90f1f1f1"));
        else
            views.setInt(R.id.container, "setBackgroundColor", Color.parseColor("#00f1f1f1"));

        String clockFormat = Utils.getHoursFormat(ctx, Settings.getInstance(ctx));
        // Only the pattern that TextClock will use under the current system 12/24-hour setting is
        // replaced, and the other pattern keeps the layout's value.
        if (is24HourFormat(ctx))
            views.setCharSequence(R.id.clock, "setFormat24Hour", clockFormat);
        else
            views.setCharSequence(R.id.clock, "setFormat12Hour", clockFormat);

        views.setTextColor(R.id.clock, Settings.getInstance(ctx).getFontColor());
        views.setTextColor(R.id.date, Settings.getInstance(ctx).getFontColor());
        views.setTextColor(R.id.message, Settings.getInstance(ctx).getFontColor());

        float fontRatio = Settings.getInstance(ctx).getTimeFontSize();
        // The size in sp is the base size times the stored ratio: a base of 40 with a ratio of 1.5
        // gives 60 sp.
        float fontSize = Settings.timeTextSize * fontRatio;
        views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_SP, fontSize);

        fontRatio = Settings.getInstance(ctx).getDateFontSize();
        fontSize = Settings.dateTextSize * fontRatio;
        views.setTextViewTextSize(R.id.date, TypedValue.COMPLEX_UNIT_SP, fontSize);


        String dateFormat = Utils.getDateFormat(ctx);
        // The same pattern is set for both modes, so the date reads the same whatever the system
        // hour setting is.
        views.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
        views.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);

        boolean shouldShowMessage = Settings.getInstance(ctx).shouldShowMessage();
        String message = Settings.getInstance(ctx).getLastMessage();

        // A non-empty message replaces the date when messages are enabled. Otherwise the message
        // is hidden, and the date is only made visible, never hidden, so with shouldShowDate false
        // it keeps the visibility from the layout.
        if (message == null || message.equals("") || shouldShowMessage == false) {
            if (Settings.getInstance(ctx).shouldShowDate())
                views.setViewVisibility(R.id.date, View.VISIBLE);

            views.setViewVisibility(R.id.message, View.GONE);
        } else {
            views.setViewVisibility(R.id.date, View.GONE);
            views.setViewVisibility(R.id.message, View.VISIBLE);
            views.setTextViewText(R.id.message, message);

        }

        int padding_top = 0, padding_left = 0;

        // The stored offsets are shifted by 152 and 108: a stored left of 160 gives 8 px of
        // padding, 152 gives 0 and anything smaller gives a negative value.
        padding_left = Settings.getInstance(ctx).getTextPaddingLeft()-152;
        padding_top = Settings.getInstance(ctx).getTextPaddingTop()-108;

        views.setViewPadding(R.id.timeBlock, padding_left, padding_top, 0, 0);

        views.setImageViewBitmap(R.id.bg, bmpBackgound);
        // The click handler is attached last, after every other property of the views has been
        // set.
        BaseClockWidget.setOnClickPending(ctx, views, ctx.getPackageManager());

        return views;
    }

    /**
     * Applies the widget's settings to in-app TextClock views. A null clock or date view is
     * skipped, and the clock is returned as passed in, which can be null.
     */
    public static TextClock setupPreviewClockWidget(Context ctx, TextClock clock, TextClock date) {

        String dateFormat;

        if (clock != null) {
            String clockFormat = Utils.getHoursFormat(ctx, Settings.getInstance(ctx));
            if (is24HourFormat(ctx))
                clock.setFormat24Hour(clockFormat);
            else
                clock.setFormat12Hour(clockFormat);

            clock.setTextColor(Settings.getInstance(ctx).getFontColor());

            float fontRatio = Settings.getInstance(ctx).getTimeFontSize();
            float fontSize = Settings.timeTextSize * fontRatio;
            clock.setTextSize(fontSize);

            // The time font is loaded from the fonts folder in assets on every call, so the stored
            // name has to match an asset file.
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/"+Settings.getInstance(ctx).getTimeFont());
            clock.setTypeface(tf);

        }

        if (date != null) {
            dateFormat = Utils.getDateFormat(ctx);
            date.setFormat24Hour(dateFormat);
            date.setFormat12Hour(dateFormat);
            date.setTextColor(Settings.getInstance(ctx).getFontColor());
            float fontRatio = Settings.getInstance(ctx).getDateFontSize();
            float fontSize = Settings.dateTextSize * fontRatio;
            date.setTextSize(fontSize);
            String timeFont = Settings.getInstance(ctx).getTimeFont();
            // The date takes the time font only for these digital font names and otherwise keeps
            // its own typeface.
            if (timeFont != null && (timeFont.contains("dsdigib") || timeFont.contains("font12") || timeFont.contains("font14") || timeFont.contains("font15"))) {
                Typeface tfDigital = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + timeFont);
                date.setTypeface(tfDigital);
            }

            // Unlike the RemoteViews path, the preview sets the date's visibility both ways.
            if (!Settings.getInstance(ctx).shouldShowDate())
                date.setVisibility(View.GONE);
            else
                date.setVisibility(View.VISIBLE);

        }

        return clock;
    }

    /**
     * Synchronous variant that uses createWidgetRemoteView, replaces its click handler with
     * GenericClockWidgetMedium's, updates one widget ID and swallows any exception from the
     * update.
     */
    public static void updateStatic_new(final Context ctx, String widgetView, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createWidgetRemoteView(ctx);
        GenericClockWidgetMedium.setOnClickPending(ctx, views, ctx.getPackageManager());
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception ex) {
        }
    }

    public static void updateStatic(final Context ctx, String widget_view, final AppWidgetManager appWidgetManager, final int appWidgetId) {

        // Drops this call while another asynchronous update is still in flight.
        if (mUpdating.get())
            return;
        setParams(ctx);
        mUpdating.set(true);
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        if (ctx == null) {
            mUpdating.set(false);
            return;
        }

        String ACTION_CUR = Settings.getInstance(ctx).getUpdateAction();

        int res_view_layout = R.layout.widget;
        // Null, empty, normal or medium actions select the default layout, 5x1 and large select
        // their own layouts, and any other string also stays on R.layout.widget.
        if (ACTION_CUR == null || ACTION_CUR.equals("") || ACTION_CUR.equals(ACTION_UPDATE_NORMAL) || ACTION_CUR.equals(ACTION_UPDATE_MEDIUM)) {
            res_view_layout = R.layout.widget;
        } else if (ACTION_CUR.equals(ACTION_UPDATE_MEDIUM5x1))
            res_view_layout = R.layout.widget_medium5x1;
        else if (ACTION_CUR.equals(ACTION_UPDATE_LARGE))
            res_view_layout = R.layout.widget_large;


        final int layout = res_view_layout;

        final RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
        Settings.getInstance(ctx);
        // doInBackground only loads the bitmaps into this task's fields, and onPostExecute, which
        // runs on the main thread, reads them and applies every change to the views.
        new AsyncTask<String, String, String>() {
            Bitmap bmpBackgound = null;
            Bitmap bmpTime = null;

            @Override
            protected String doInBackground(String... params) {

                if (WidgetService.getInstance() != null)
                    bmpBackgound = WidgetService.getInstance().getBackgroundBmp(Settings.getInstance(ctx).getBackgroundUrl());

                if (bmpBackgound == null)
                    bmpBackgound = WidgetService.getBitmapSync(ctx, Settings.getInstance(ctx).getBackgroundUrl());

                // If building the image fails, bmpTime stays null and the time view is cleared in
                // onPostExecute.
                try {
                    bmpTime = Utils.buildImage(ctx, Settings.getInstance(ctx).getFontColor(), Settings.getInstance(ctx));
                } catch (Exception e) {
                    Log.d(TAG, "updateAppWidget error: " + e);
                } catch (Error e) {
                    Log.d(TAG, "updateAppWidget error: " + e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                views.setImageViewBitmap(R.id.bg, bmpBackgound);

                if (Settings.getInstance(ctx).hasBorder())
                    views.setInt(R.id.container, "setBackgroundColor", Color.parseColor("#90f1f1f1"));
                else
                    views.setInt(R.id.container, "setBackgroundColor", Color.parseColor("#00f1f1f1"));

                RemoteViews old = null;
                // Before Honeycomb a fresh RemoteViews holding only the time bitmap is pushed, so
                // the background and border set on views are not sent on those versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    old = new RemoteViews(ctx.getPackageName(), layout);
                    old.setImageViewBitmap(R.id.time, bmpTime);
                } else {
                    views.setImageViewBitmap(R.id.time, bmpTime);
                }

                ComponentName widgetComponent = Utils.getWidgetComponent(ctx);
                // Falls back to the global manager when the caller passed none, as update does.
                AppWidgetManager manager = appWidgetManager != null ? appWidgetManager : AppWidgetManager.getInstance(ctx);
                GenericClockWidgetMedium.setOnClickPending(ctx, views, ctx.getPackageManager());
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // An ID of 0 or above updates that one widget; -1 updates every instance
                        // of the component that Utils.getWidgetComponent returns.
                        if (appWidgetId > -1)
                            manager.updateAppWidget(appWidgetId, old);
                        else
                            manager.updateAppWidget(widgetComponent, old);
                    } else {
                        if (appWidgetId > -1)
                            manager.updateAppWidget(appWidgetId, views);
                        else
                            manager.updateAppWidget(widgetComponent, views);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "updateAppWidget error: " + ex);
                }
                // Cleared only here, after the push, which lets the next updateStatic call
                // proceed.
                mUpdating.set(false);
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void update(String widget_view, AppWidgetManager appwidgetManager, int widgetID) {

        if (mUpdating.get())
            return;

    }

    /**
     * Picks the hour pattern from the system 12/24-hour setting, creates a new Calendar and
     * upper-cases the default locale's AM/PM strings, so "am" becomes "AM"; index 0 holds AM and
     * index 1 holds PM.
     */
    public static void setParams(Context ctx) {
        hoursFormat = is24HourFormat(ctx) ? FORMAT_24_HOURS : FORMAT_12_HOURS;

        mCalendar = Calendar.getInstance();

        DateFormatSymbols dfs = new DateFormatSymbols();
        final String[] amPm = dfs.getAmPmStrings();
        amText = amPm[0].toUpperCase();
        pmText = amPm[1].toUpperCase();
    }

    private static boolean is24HourFormat(Context ctx) {
        return DateFormat.is24HourFormat(ctx);
    }

    public void sendPrivateMessage(int msg_id) {

        // The ID travels in the Bundle under "MSG_ID" rather than in Message.what, so what stays
        // 0.
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        Message m = msgHandler.obtainMessage();
        m.setData(b);
        msgHandler.sendMessage(m);
    }

    public void sendPrivateMessage(int msg_id, Intent intent) {

        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        // Intent extras are copied in after the ID, so an extra that is itself named MSG_ID
        // replaces the ID passed in.
        if (intent != null && intent.getExtras() != null)
            b.putAll(intent.getExtras());

        Message m = msgHandler.obtainMessage();
        m.setData(b);
        msgHandler.sendMessage(m);
    }

    /**
     * Reads the ID without acting on it and removes queued messages whose what is 0, which
     * includes every message that sendPrivateMessage has sent and not yet delivered.
     */
    Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            msg.getData().getInt("MSG_ID");

            removeMessages(0);
        }
    };

    /**
     * Maps a dpi value to a constant by band, each band excluding its lower bound and including
     * its upper one: 160 gives 1.25f, 320 gives 1.65f, 700 gives 1.80f, and 100 or less, including
     * 0 and negative values, gives 1.22f.
     */
    public static float getXRatio(int dpi) {
        if (dpi > 100 && dpi <= 160)
            return 1.25f;
        else if (dpi > 160 && dpi <= 200)
            return 1.35f;
        else if (dpi > 200 && dpi <= 255)
            return 1.45f;
        else if (dpi > 255 && dpi <= 300)
            return 1.55f;
        else if (dpi > 300 && dpi <= 400)
            return 1.65f;
        else if (dpi > 400 && dpi <= 500)
            return 1.75f;
        else if (dpi > 500 && dpi <= 600)
            return 1.78f;
        else if (dpi > 600)
            return 1.80f;
        else
            return 1.22f;
    }

    /**
     * Uses the same banding as getXRatio with finer low bands: 40 gives -1.478051f, 240 gives
     * 1.5964898f, and 0 or negative values skip every band and return 1.6224489f.
     */
    public static float getYRatio(int dpi) {
        if (dpi > 0 && dpi <= 20)
            return -12.979591f;
        else if (dpi > 20 && dpi <= 30)
            return -2.4515204f;
        else if (dpi > 30 && dpi <= 40)
            return -1.478051f;
        else if (dpi > 40 && dpi <= 80)
            return 2.2714286e-09f;
        else if (dpi > 80 && dpi <= 110)
            return 0.9442653f;
        else if (dpi > 110 && dpi <= 170)
            return 1.3953061f;
        else if (dpi > 170 && dpi <= 200)
            return 1.4991429f;
        else if (dpi > 200 && dpi <= 260)
            return 1.5964898f;
        else if (dpi > 260 && dpi <= 300)
            return 1.7279081f;
        else if (dpi > 300 && dpi <= 400)
            return 1.7717142f;
        else if (dpi > 400 && dpi <= 500)
            return 1.7879387f;
        else if (dpi > 500 && dpi <= 600)
            return 1.80611f;
        else if (dpi > 600)
            return 1.8203876f;
        else
            return 1.6224489f;
    }
}
