/*
 * Home-screen clock widget provider shared by subclasses that differ in layout. Each broadcast
 * stores its context and intent, pushes the current layout into the Settings singleton and asks
 * WidgetUpdateService to redraw the last-used widget id; when Settings allows, it also refreshes
 * weather for the saved cities on a background thread. onUpdate redraws every instance of the
 * runtime subclass, setOnClickPending decides what a tap opens, and onEnabled/onDisabled start and
 * tear down the shared job, service and settings. The nested WidgetsBroadcastReceiver turns the
 * time, locale and unlock actions in sIntentFilter into parameter resets, a configure screen or
 * widget update broadcasts.
 */
package com.obvidex.clockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.Utils;

import java.util.List;

public class BaseClockWidget extends AppWidgetProvider {
    private static final String TAG = "BaseClockWidget";

    protected String WIDGETS_UPDATE_ACTION = WidgetUpdateService.ACTION_UPDATE_NORMAL;

    /**
     * Actions handled by WidgetsBroadcastReceiver. ACTION_TIME_TICK is delivered only to receivers
     * registered at runtime, so this filter takes effect when passed to Context.registerReceiver,
     * not through a manifest entry.
     */
    public static final IntentFilter sIntentFilter;

    /**
     * Subclasses or setWidgetLayout replace this default, and onReceive hands it to
     * Settings.setWidgetLayout on every broadcast.
     */
    protected int mWidgetLayout = R.layout.widget;

    static {
        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        sIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Custom action that WidgetsBroadcastReceiver answers by opening ColorConfigure.
        sIntentFilter.addAction("com.obvidex.clockwidget.action.CONFIGURE");
    }

    /**
     * Set by onReceive and read by updateWidget, so on an instance that has not yet received a
     * broadcast they are null. mSettings is also set by onUpdate and cleared by onDisabled.
     */
    Context mContext;
    Intent mIntent;
    Settings mSettings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions to onUpdate, onDeleted, onEnabled
        // or onDisabled before the fields below are assigned. During that dispatch, mIntent still
        // holds the previous intent, or null on a fresh instance.
        super.onReceive(context, intent);
        mContext = context;
        mIntent = intent;

        mSettings = Settings.getInstance(context);
        mSettings.setWidgetLayout(getWidgetLayout());

        // Runs for every broadcast, whatever its action, so the last stored widget id is redrawn
        // once more even after onUpdate has redrawn all of them. onDeleted, dispatched above, sets
        // that id to 0.
        int widgetId = mSettings.getLastAppWidgetId();
        updateWidget_new(context, AppWidgetManager.getInstance(context), widgetId);

        updateWeather(context);
    }

    /**
     * Returns at once when Settings says weather is not due. Otherwise the per-city searches run
     * on a new thread, so onReceive returns without waiting for them.
     */
    private void updateWeather(final Context context) {
        if (!mSettings.shouldUpdateWeather()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Settings is looked up again through the captured context, so the thread does not
                // depend on the provider's fields while it runs.
                Settings settings = Settings.getInstance(context);
                List<String> cityList = settings.getWeatherCityList();

                if (cityList.isEmpty()) {
                    return;
                }

                // One asset search runs per saved city, in list order; a city listed twice is
                // searched twice.
                for (String city : cityList) {
                    Manager.getInstance(context).searchCityWeatherAsset(city);
                }
            }
        }).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The last-used id is reset to 0 on any deletion, even when other instances remain.
        Settings.getInstance(context).setLastAppWidgetId(0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        mSettings = Settings.getInstance(context);
        mSettings.setAppWidgetId(appWidgetIds);

        // Ids are queried for the runtime subclass, so every widget of this size is redrawn. The ids
        // passed in are only stored.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        // updateWidget_new also records each id as the last-used one, so after the loop the stored
        // id is the final one in the array.
        for (int widgetId: widgetIds) {
            updateWidget_new(context, appWidgetManager, widgetId);
        }
    }

    /**
     * Stores appWidgetId as the last-used id, then delegates drawing to
     * WidgetUpdateService.updateStatic_new with the update action saved in Settings.
     */
    protected void updateWidget_new(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String action = null;
        if (mIntent != null) {
            action = mIntent.getAction();
        }
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        Settings.getInstance(context).setLastAppWidgetId(appWidgetId);
        WidgetUpdateService.updateStatic_new(context, Settings.getInstance(context).getUpdateAction(), AppWidgetManager.getInstance(context), appWidgetId);
    }

    /**
     * Needs a non-null mIntent with a non-null action, which onReceive provides; calling it
     * earlier throws NullPointerException. Only APPWIDGET_UPDATE and APPWIDGET_OPTIONS_CHANGED
     * trigger a redraw, with widget id -1, sent to the running WidgetUpdateService instance or,
     * when none exists, to its static path. The widget job is scheduled for every action.
     */
    protected void updateWidget(AppWidgetManager appWidgetManager) {
        if (mSettings == null) {
            mSettings = Settings.getInstance(mContext);
        }
        String action = mIntent.getAction();

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || (action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))) {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), getWidgetLayout());
            setOnClickPending(mContext, views, mContext.getPackageManager());

            if (WidgetUpdateService.getInstance() != null) {
                WidgetUpdateService.getInstance().update(Settings.getInstance(mContext).getUpdateAction(), AppWidgetManager.getInstance(mContext), -1);
            } else {
                WidgetUpdateService.updateStatic(mContext, Settings.getInstance(mContext).getUpdateAction(), AppWidgetManager.getInstance(mContext), -1);
            }

        }
        BaseActivity.startWidgetJob(mContext);
    }

    /**
     * Maps the base layouts widget_new, widget_large_new and widget_medium5x1_new to a per-font
     * variant by comparing Settings.getTimeFont() with Config.FONTS_TYPES entries 0 to 16 in
     * order. Any other layout, or a font that matches no entry, keeps the layout passed in.
     * mSettings must already be set by onReceive or onUpdate. Index and suffix differ:
     * FONTS_TYPES[3] with widget_large_new gives widget_large_new_font2, and index 12 gives
     * font11. A new font needs a branch in all three chains.
     */
    public void setWidgetLayout(int widgetLayout) {
        this.mWidgetLayout = widgetLayout;

        if (widgetLayout == R.layout.widget_new) {
            if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[0])) {
                mWidgetLayout = R.layout.widget_new_clockopia;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[1])) {
                mWidgetLayout = R.layout.widget_new_dsdigib;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[2])) {
                mWidgetLayout = R.layout.widget_new_font1;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[3])) {
                mWidgetLayout = R.layout.widget_new_font2;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[4])) {
                mWidgetLayout = R.layout.widget_new_font2a;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[5])) {
                mWidgetLayout = R.layout.widget_new_font2b;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[6])) {
                mWidgetLayout = R.layout.widget_new_font3;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[7])) {
                mWidgetLayout = R.layout.widget_new_font5;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[8])) {
                mWidgetLayout = R.layout.widget_new_font6;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[9])) {
                mWidgetLayout = R.layout.widget_new_font7;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[10])) {
                mWidgetLayout = R.layout.widget_new_font8;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[11])) {
                mWidgetLayout = R.layout.widget_new_font9;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[12])) {
                mWidgetLayout = R.layout.widget_new_font11;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[13])) {
                mWidgetLayout = R.layout.widget_new_font12;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[14])) {
                mWidgetLayout = R.layout.widget_new_font13;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[15])) {
                mWidgetLayout = R.layout.widget_new_font14;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[16])) {
                mWidgetLayout = R.layout.widget_new_font15;
            }
        } else if (widgetLayout == R.layout.widget_large_new) {
            if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[0])) {
                mWidgetLayout = R.layout.widget_large_new_clockopia;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[1])) {
                mWidgetLayout = R.layout.widget_large_new_dsdigib;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[2])) {
                mWidgetLayout = R.layout.widget_large_new_font1;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[3])) {
                mWidgetLayout = R.layout.widget_large_new_font2;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[4])) {
                mWidgetLayout = R.layout.widget_large_new_font2a;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[5])) {
                mWidgetLayout = R.layout.widget_large_new_font2b;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[6])) {
                mWidgetLayout = R.layout.widget_large_new_font3;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[7])) {
                mWidgetLayout = R.layout.widget_large_new_font5;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[8])) {
                mWidgetLayout = R.layout.widget_large_new_font6;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[9])) {
                mWidgetLayout = R.layout.widget_large_new_font7;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[10])) {
                mWidgetLayout = R.layout.widget_large_new_font8;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[11])) {
                mWidgetLayout = R.layout.widget_large_new_font9;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[12])) {
                mWidgetLayout = R.layout.widget_large_new_font11;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[13])) {
                mWidgetLayout = R.layout.widget_large_new_font12;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[14])) {
                mWidgetLayout = R.layout.widget_large_new_font13;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[15])) {
                mWidgetLayout = R.layout.widget_large_new_font14;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[16])) {
                mWidgetLayout = R.layout.widget_large_new_font15;
            }
        } else if (widgetLayout == R.layout.widget_medium5x1_new) {
            if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[0])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_clockopia;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[1])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_dsdigib;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[2])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font1;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[3])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font2;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[4])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font2a;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[5])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font2b;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[6])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font3;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[7])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font5;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[8])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font6;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[9])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font7;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[10])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font8;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[11])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font9;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[12])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font11;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[13])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font12;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[14])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font13;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[15])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font14;
            } else if (mSettings.getTimeFont().equals(Config.FONTS_TYPES[16])) {
                mWidgetLayout = R.layout.widget_medium5x1_new_font15;
            }
        }
    }

    public int getWidgetLayout() {
        return mWidgetLayout;
    }

    /**
     * Sets one tap target on the time, clock, date, add_info and bg views. A saved weather city
     * wins and opens WeatherTabActivity. Otherwise, if tap actions are enabled, a tap opens the
     * first installed alarm clock when alarm taps are on, or else the saved package's launch
     * intent. With tap actions off and no city, no click intent is set.
     */
    public static void setOnClickPending(Context context, RemoteViews remoteViews, PackageManager packageManager) {
        Intent runIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Settings settings = Settings.getInstance(context);

        String[][] clocks = Config.CLOCKS_IMPLS;
        String cityCode = settings.getWeatherCity();
        boolean alarmClockFind = false;

        // Pick the first installed alarm clock activity
        for (int i = 0; i < clocks.length; i++) {
            // Each CLOCKS_IMPLS row gives a package at index 1 and an activity class at index 2.
            // getActivityInfo throws NameNotFoundException when that activity is not installed,
            // and the loop simply moves on to the next row.
            String pkg = clocks[i][1];
            String cls = clocks[i][2];
            try {
                ComponentName componentToLaunch = new ComponentName(pkg, cls);
                packageManager.getActivityInfo(componentToLaunch, PackageManager.GET_META_DATA);
                runIntent.setComponent(componentToLaunch);
                alarmClockFind = true;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (alarmClockFind) {
                break;
            }
        }

        // A saved city overrides the alarm-clock choice made above and returns early. If building
        // the weather intent throws, control falls through to the tap-action settings below.
        if (cityCode != null && !cityCode.equals("")) {
            try {
                runIntent = new Intent(context, WeatherTabActivity.class);
                // A random action makes each Intent distinct under Intent.filterEquals.
                // PendingIntent.getActivity with request code 0 therefore creates a new
                // PendingIntent instead of returning an existing one that carries old extras.
                runIntent.setAction("" + Math.random());
                runIntent.putExtra("WIDGETS_UPDATE_ACTION", Settings.getInstance(context).getUpdateAction());
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, runIntent, 0);

                remoteViews.setOnClickPendingIntent(R.id.time, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.clock, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.date, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.add_info, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.bg, pendingIntent);

                return;
            } catch (Exception e) {

            }
        }

        if (settings.shouldRunActionOnclick()) {

            // alarmClockFind is false when no CLOCKS_IMPLS row is installed; in that case the
            // saved package is used even if alarm taps are enabled.
            if (alarmClockFind && settings.shouldRunAlarmOnclick()) {
                runIntent.setAction("" + Math.random());

                try {
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, runIntent, 0);

                    remoteViews.setOnClickPendingIntent(R.id.time, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.clock, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.date, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.add_info, pendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.bg, pendingIntent);
                } catch (Exception e) {

                }
            } else {
                if (settings.getRunPackageName() != null) {
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launch
                        // activity. The NullPointerException on the next line is caught, and the
                        // views get no click intent here.
                        runIntent = packageManager.getLaunchIntentForPackage(settings.getRunPackageName());
                        runIntent.setAction("" + Math.random());
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, runIntent, 0);

                        remoteViews.setOnClickPendingIntent(R.id.time, pendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.clock, pendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.date, pendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.add_info, pendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.bg, pendingIntent);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this provider is placed; it schedules the widget job.
        super.onEnabled(context);
        BaseActivity.startWidgetJob(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed: it stops WidgetUpdateService, clears the stored
        // update action and then drops the Settings singleton. The action is written before
        // Settings.destroy so that the write goes through the instance still in use.
        super.onDisabled(context);
        context.stopService(new Intent(context, WidgetUpdateService.class));

        Settings.getInstance(context).setUpdateAction("");

        mSettings = null;
        Settings.destroy();
    }

    /**
     * Handles sIntentFilter's actions. The intent must carry an action, because a null action
     * throws on the first equals.
     */
    public static class WidgetsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Time or zone changes reset WidgetUpdateService's parameters instead of sending an
            // update broadcast.
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                WidgetUpdateService.setParams(context);
            } else if (action.equals("com.obvidex.clockwidget.action.CONFIGURE")) {
                Intent in = new Intent(context, ColorConfigure.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // non-Activity context.
                in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ColorConfigure.mAppWidgetDefaultId);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            } else {

                // Tick, locale, date and user-present actions all end here, as does any other
                // action this receiver is given.
                sendWidgetUpdateBroadcast(context);
            }
        }

        private void sendWidgetUpdateBroadcast(Context context) {
            Utils.sendWidgetUpdateBroadcast(context);
        }
    }

    /**
     * Builds fresh RemoteViews from the layout id held in Settings, adds only the tap targets from
     * setOnClickPending and replaces that one widget's views with them.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int time) {
        RemoteViews views = new RemoteViews(context.getPackageName(), Settings.getInstance(context).getWidgetLayout());

        setOnClickPending(context, views, context.getPackageManager());
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }
}
