/*
 * Entry activity for adding a widget. It reads the widget id from its launch extras, starts
 * WidgetService when no instance is running, resets the saved text position and can hand off to
 * CategoryConfigure through startConfigure. After it has been paused, it finishes on its next
 * resume.
 */
package com.obvidex.clockwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;

public class BaseStarter extends Activity {

    public static int mAppWidgetDefaultId = 268435456;
    int mAppWidgetId = 0;
	boolean wasPaused = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_starter);
		
		Bundle extras = getIntent().getExtras();

        if (extras != null) {
        	// A missing id falls back to INVALID_APPWIDGET_ID; with no extras at all, mAppWidgetId
        	// stays 0.
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,	AppWidgetManager.INVALID_APPWIDGET_ID);
        	AppWidgetManager.getInstance(getBaseContext())	.getAppWidgetInfo(mAppWidgetId);
        }
        
        startWidgetService();
        
        Settings.getInstance(this).resetTextPosition();

        // finish() replaces this with RESULT_OK, so CANCELED remains only if the activity ends
        // without calling finish().
        setResult(RESULT_CANCELED);
	}

    protected void startConfigure(String widgetUpdateAction) {
    	Intent i = new Intent(this, CategoryConfigure.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,	mAppWidgetId);
        i.putExtra("WIDGETS_UPDATE_ACTION", widgetUpdateAction);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        overridePendingTransition(0, 0);
        startActivity(i);
    }
    
	private void startWidgetService() {
		if (WidgetService.getInstance() != null) {
			return;
		}
		startService(new Intent(this, WidgetService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The first resume after onCreate keeps the activity open; returning after any pause, such
		// as from CategoryConfigure, closes it.
		if (wasPaused) {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		wasPaused = true;
		super.onPause();
	}
	  
    @Override
	public void finish() {
		// Return created appWidgetID
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, result);
		super.finish();
	}
}
