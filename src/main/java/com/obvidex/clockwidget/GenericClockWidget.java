/*
 * Widget provider for the normal update action. On each broadcast it reads the update action
 * stored in Settings and handles the broadcast only if that action is empty or matches its own;
 * otherwise the broadcast is dropped. Before delegating to BaseClockWidget it sets the inherited
 * WIDGETS_UPDATE_ACTION and the layout the base class draws with.
 */
package com.obvidex.clockwidget;

import android.content.Context;
import android.content.Intent;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetUpdateService;

/**
 * Default widget launcher class
 */

public class GenericClockWidget extends BaseClockWidget {

	private static final String TAG = "GenericClockWidget";

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = Settings.getInstance(context).getUpdateAction();
    	mSettings = Settings.getInstance(context);
    	if (action == null || action.equals("") || action.equals(WidgetUpdateService.ACTION_UPDATE_NORMAL)){
    		WIDGETS_UPDATE_ACTION = WidgetUpdateService.ACTION_UPDATE_NORMAL;
    		setWidgetLayout(R.layout.widget_new);
    		super.onReceive(context, intent);
    	}
    	else return;
    }

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
     */
    @Override
    public void onEnabled(Context context) {   
    	// The action is set before the base class runs its enable logic.
    	WIDGETS_UPDATE_ACTION = WidgetUpdateService.ACTION_UPDATE_NORMAL;
        super.onEnabled(context);    
    }
        
   
    
}
