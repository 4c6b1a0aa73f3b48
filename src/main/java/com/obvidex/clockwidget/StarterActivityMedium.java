/*
 * Stores the medium update action in Settings and opens configuration with that same action, which
 * later service starts reuse.
 */
package com.obvidex.clockwidget;

import android.os.Bundle;

import com.obvidex.clockwidget.config.Settings;

public class StarterActivityMedium extends BaseStarter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.getInstance(this).setUpdateAction("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM");
        startConfigure("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM");
    }

}
