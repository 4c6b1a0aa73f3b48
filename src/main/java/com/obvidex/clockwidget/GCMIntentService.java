/*
 * Turns incoming push broadcasts into a status bar notification showing the message extra.
 * onReceive passes each non-null context straight to processChatMessage with show set to true.
 * That method returns silently when the intent has no extras, show is false or the message is
 * empty.
 */
package com.obvidex.clockwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.obvidex.clockwidget.services.WidgetUpdateService;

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
		String message = bundle.getString("message");
		if (!show || message == null || message.equals(""))
			return;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on. Creating an existing channel id again
		// changes nothing, so it is done for every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(WidgetUpdateService.NOTIFICATION_CHANNEL_ID,
					WidgetUpdateService.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
		// Tapping the notification opens LauncherActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, LauncherActivity.class), 0);
		Notification notification = new NotificationCompat.Builder(context, WidgetUpdateService.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.mipmap.notification_small)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(contentIntent).build();
		// A fixed id taken from the tag's hash means each new message replaces the previous
		// notification rather than adding another.
		notificationManager.notify(TAG.hashCode(), notification);
    }    
    
}
