/*
 * Stores the 5x1 medium update action in Settings, then opens configuration with it for later
 * service starts to reuse.
 */
package com.obvidex.clockwidget;

import android.os.Bundle;

import com.obvidex.clockwidget.config.Settings;

public class StarterActivityMedium5x1 extends BaseStarter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.getInstance(this).setUpdateAction("com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1");
        startConfigure("com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1");
    }
}
