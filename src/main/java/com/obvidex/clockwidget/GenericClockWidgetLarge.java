/*
 * Widget provider for the large layout and its UPDATE_LARGE action. Each broadcast is handled only
 * when the action stored in Settings is empty or equals that action; any other stored action makes
 * it return without work. It sets the inherited WIDGETS_UPDATE_ACTION and layout before delegating
 * to BaseClockWidget.
 */
package com.obvidex.clockwidget;

import android.content.Context;
import android.content.Intent;

import com.obvidex.clockwidget.config.Settings;

/**
 * Default widget launcher class
 */

public class GenericClockWidgetLarge extends BaseClockWidget {

	private static final String TAG = "GenericClockWidgetLarge";

    /* (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = Settings.getInstance(context).getUpdateAction();
    	mSettings = Settings.getInstance(context);
    	if (action == null || action.equals("") || action.equals("com.obvidex.clockwidget.action.UPDATE_LARGE")){
    		WIDGETS_UPDATE_ACTION = "com.obvidex.clockwidget.action.UPDATE_LARGE";
    		setWidgetLayout(R.layout.widget_large_new);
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
    	WIDGETS_UPDATE_ACTION = "com.obvidex.clockwidget.action.UPDATE_LARGE";
        super.onEnabled(context);    
    }
        
   
    
}
