/*
 * Job that keeps the widget's services running each time it fires. onStartJob calls
 * startWidgetService. If the WidgetService instance is null, that method starts the service, and
 * if startService throws it launches ServiceStarterActivity instead. If WidgetService exists but
 * WidgetUpdateService has no instance, it launches that activity. All the work happens
 * synchronously inside onStartJob.
 */
package com.obvidex.clockwidget.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvidex.clockwidget.ServiceStarterActivity;

@SuppressLint("NewApi")
public class WidgetJob extends JobService {
    private static final String TAG = WidgetJob.class.getSimpleName();



    private void startWidgetService(Context context) {
        Log.d(TAG, " *********** startWidgetService ***********");

        Log.d(TAG, " *********** WidgetService.getInstance: " + WidgetService.getInstance());

        // getInstance is set in WidgetService.onCreate and cleared in onDestroy, so null means the
        // service is not running.
        if (WidgetService.getInstance() == null) {


            try {

                context.startService(new Intent(context, WidgetService.class));

            } catch (Exception e) {
                // The fallback starts from a service context, so it needs FLAG_ACTIVITY_NEW_TASK
                // to launch the activity.
                context.startActivity(new Intent(context, ServiceStarterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        } else {
            Log.d(TAG, " *********** WidgetUpdateService.getInstance: " + WidgetUpdateService.getInstance());

            if (WidgetUpdateService.getInstance() == null) {

                try {

                    Log.d(TAG , " starting ServiceStarterActivity ");

                    context.startActivity(new Intent(context, ServiceStarterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                } catch (Exception e) {

                }

            }
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {

        startWidgetService(this);
        // false tells the system the work is already done, so no jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means the job is not rescheduled when the system stops it.
        return false;
    }
}
