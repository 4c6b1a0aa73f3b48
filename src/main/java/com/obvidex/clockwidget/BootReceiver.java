/*
 * On every broadcast it receives, it starts WidgetService and then schedules the widget job
 * through BaseActivity.startWidgetJob. An exception from startService is swallowed, so the job is
 * still scheduled.
 */
package com.obvidex.clockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvidex.clockwidget.services.WidgetService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Integer.parseInt(Build.VERSION.SDK);
        startWidgetService(context);
    }

    private void startWidgetService(Context context) {
        try {
            context.startService(new Intent(context, WidgetService.class));
        } catch (Exception e) {

        }

        BaseActivity.startWidgetJob(context);
    }
}
