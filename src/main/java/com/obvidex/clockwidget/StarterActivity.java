/*
 * Stores ACTION_UPDATE_NORMAL as the update action in Settings, then opens configuration with the
 * same action, so services started later reuse it.
 */
package com.obvidex.clockwidget;

import android.os.Bundle;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetUpdateService;

public class StarterActivity extends BaseStarter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.getInstance(this).setUpdateAction(WidgetUpdateService.ACTION_UPDATE_NORMAL);
        startConfigure(WidgetUpdateService.ACTION_UPDATE_NORMAL);
    }
}
