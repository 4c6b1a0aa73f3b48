/*
 * Shows activity_starter, stores the large update action in Settings and opens configuration with
 * it, so later service starts reuse that action.
 */
package com.obvidex.clockwidget;

import android.os.Bundle;

import com.obvidex.clockwidget.config.Settings;

public class StarterActivityLarge extends BaseStarter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter);
        Settings.getInstance(this).setUpdateAction("com.obvidex.clockwidget.action.UPDATE_LARGE");
        startConfigure("com.obvidex.clockwidget.action.UPDATE_LARGE");
    }

}
