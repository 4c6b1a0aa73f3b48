/*
 * Refreshes the clock widgets when the device is unlocked. A user-present broadcast makes it send
 * the widget update broadcast through Utils, then the app's own UPDATE action broadcast.
 */
package com.obvidex.clockwidget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvidex.clockwidget.utils.Utils;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = UserPresentBroadcastReceiver.class.getSimpleName();




    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){

            Log.d(TAG, " *********** onReceive ***********");

            Utils.sendWidgetUpdateBroadcast(context);


            // This is a second broadcast, sent right after the Utils call, for anything that
            // listens to the app's custom UPDATE action.
            context.sendBroadcast(new Intent("com.obvidex.clockwidget.action.UPDATE"));

        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {



        }

    }


}
