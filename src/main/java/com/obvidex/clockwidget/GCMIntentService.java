package com.obvidex.clockwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMIntentService extends WakefulBroadcastReceiver {
    private static final String TAG = "GCMIntentService";

    /**
     * Receives incoming GCM broadcasts.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
    	if (context == null) return;
        processChatMessage(context, intent, true);
    }

    static void processChatMessage (Context context, Intent intent, boolean show) {
        Bundle  bundle = intent.getExtras();
		if (bundle == null )
			return;
    }    
    
}
