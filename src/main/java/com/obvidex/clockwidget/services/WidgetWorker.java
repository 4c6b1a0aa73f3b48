/*
 * WorkManager worker whose every run sends the update broadcast from Utils and then a broadcast of
 * WidgetUpdateService.ACTION_UPDATE, with no input or state involved.
 */
package com.obvidex.clockwidget.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obvidex.clockwidget.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class WidgetWorker extends Worker {
    /**
     * Kept from the constructor so that doWork can send broadcasts.
     */
    Context mContext;
    private static final String TAG = WidgetWorker.class.getSimpleName();
    public WidgetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    static AtomicBoolean mRegistered = new AtomicBoolean(false);

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Utils.sendWidgetUpdateBroadcast(mContext);
        mContext.sendBroadcast(new Intent(WidgetUpdateService.ACTION_UPDATE));
        // Returns success every time, since sendBroadcast gives no delivery result to check.
        return ListenableWorker.Result.success();
    }

}
