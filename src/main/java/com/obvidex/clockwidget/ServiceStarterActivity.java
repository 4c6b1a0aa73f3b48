/*
 * Starts the widget update service and the widget service when their shared instances are missing,
 * then finishes at once without showing a layout. The update service gets the action last stored
 * in Settings by a starter activity.
 */
package com.obvidex.clockwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;

public class ServiceStarterActivity extends Activity {
    private static final String TAG = ServiceStarterActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "************************* onCreate: " + this);

        if (WidgetUpdateService.getInstance() == null) {
            final Intent intent = new Intent(this, WidgetUpdateService.class);
            intent.setAction(Settings.getInstance(this).getUpdateAction());
            this.startService(intent);
        }

        if (WidgetService.getInstance() == null) {
            this.startService(new Intent(this, WidgetService.class));
        }
        super.onCreate(savedInstanceState);
        finish();
    }
}
