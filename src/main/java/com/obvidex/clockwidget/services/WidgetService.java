/*
 * Service that holds the widgets' shared state: the image filters, the cached background bitmaps,
 * the last weather asset and the weather API key. onCreate publishes the instance through a static
 * reference and loads settings. It then builds the filters, which also renders and caches the
 * configured background, and registers the widgets' broadcast receiver; onDestroy undoes both.
 * Each background is loaded, filtered and given the settings' opacity, then cached by URI in a
 * static map that getBackgroundBmp reads first. The API key is static, so the static accessors can
 * fill and read it without a running service.
 */
package com.obvidex.clockwidget.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvidex.clockwidget.BaseClockWidget;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.WeatherAsset;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class WidgetService extends Service {
    private static final String TAG = WidgetService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    Handler mHandler = new Handler();

    public class LocalBinder extends Binder {
        WidgetService getService() {
            return WidgetService.this;
        }
    }

    /**
     * Only logs the intent it receives.
     */
    public static final class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "onReceive update " + intent.toString());
        }
    }

    /**
     * WidgetJob checks this reference for null to decide whether to start the service.
     */
    private static WidgetService _singleton = null;
    Settings mSetting;
    /**
     * The field keeps the exact receiver instance so onDestroy can unregister it.
     */
    BaseClockWidget.WidgetsBroadcastReceiver mTick;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate");

        _singleton = this;
        mSetting = Settings.getInstance(this);

        // The loader is static, so one that updateBitmap created earlier is reused.
        if (mImageLoader==null) mImageLoader = new ImageLoader(this);

        // updateFilters reads mSetting, which is assigned above, and also caches the background
        // for the current settings.
        updateFilters();
        registerReceiver(mTick = new BaseClockWidget.WidgetsBroadcastReceiver(), BaseClockWidget.sIntentFilter);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        _singleton = null;
        unregisterReceiver(mTick);

        super.onDestroy();

        Log.d(TAG, "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");

        // START_STICKY has the system recreate the service after it is killed, and onCreate then
        // registers the receiver again.
        return START_STICKY;

    }



    public static WidgetService getInstance() {
        return _singleton;
    }

    /**
     * Returns the live list, which updateFilters clears and refills in place.
     */
    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    static ImageLoader mImageLoader;
    static Bitmap mBackgroundBmp;
    Bitmap mTimeBmp;
    /**
     * The map is keyed by background URI and written both by static getBitmapSync and by the
     * instance's updateBitmap.
     */
    static Map<String, Bitmap> mBackgoundMap = new ConcurrentHashMap<>();


    List<GPUImageFilter> mFilters = new ArrayList<>();

    /**
     * Loads the image with a new ImageLoader, applies the filter and then the opacity, and stores
     * the result under the URI, replacing any earlier entry. A null context returns null and
     * caches nothing.
     */
    public static Bitmap getBitmapSync(Context context, String defaultImageURI) {


        ImageLoader imageLoader = null;

        Log.d(TAG , "getBitmapSync context: "+ context);

        if ( context == null)
            return null;

        imageLoader = new ImageLoader(context);


        Bitmap bitmap = imageLoader.getBitmapCheckLocal(defaultImageURI);

        // Apply filter.
        try {
            // Any Exception or Error here is only logged, so the bitmap stays unfiltered and the
            // opacity step still runs.
            bitmap = Utils.applyFilter(context, bitmap);
        }catch (Exception e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        } catch (Error e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        }

        // Set alpha.
        try {
            bitmap = Utils.adjustOpacity(bitmap , Settings.getInstance(context).getAlpha());
        }catch (Exception e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        } catch (Error e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        }
        mBackgoundMap.put(defaultImageURI , bitmap);
        return bitmap;

    }

    /**
     * Uses the same pipeline as getBitmapSync, but with the static loader and this service's
     * settings.
     */
    private Bitmap updateBitmap(Context context,String defaultImageURI) {

        if (mImageLoader == null)
            mImageLoader = new ImageLoader(context);

        Bitmap bitmap = mImageLoader.getBitmapCheckLocal(defaultImageURI);

        // Apply filter.
        try {
            bitmap = Utils.applyFilter(context, bitmap);
        }catch (Exception e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        } catch (Error e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        }

        // Set alpha.
        try {
            bitmap = Utils.adjustOpacity(bitmap , mSetting.getAlpha());
        }catch (Exception e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        } catch (Error e) {
            Log.d(TAG , "updateAppWidget error: " + e);
        }
        mBackgoundMap.put(defaultImageURI , bitmap);
        return bitmap;

    }

    /**
     * On a hit the cached bitmap is returned even if settings changed since; on a miss it is built
     * and cached.
     */
    public Bitmap getBackgroundBmp(String defaultImageURI) {
        Bitmap bitmap = mBackgoundMap.get(defaultImageURI);
        if (bitmap == null)
            return updateBitmap(this , defaultImageURI);
        else
        return bitmap;
    }

    /**
     * The settings hold one filter name or a comma-separated list, and names that getFilterByName
     * cannot resolve are dropped. For example, "A,Vignette,B" with all three resolving yields [A,
     * B, Vignette].
     */
    public void updateFilters() {
        mFilters.clear();
        if (mSetting==null) mSetting = Settings.getInstance(this);

        Utils.initFilter(this);
        String filterName = mSetting.getFilterName();
        // A name with no comma takes the else branch, and a null name leaves the list empty.
        if (filterName != null && filterName.contains(",")) {
            String fs [] = filterName.split(",");
            // Vignette is always applied last.
            GPUImageFilter vignette = null;
            for (String s : fs) {
                if (s.equals("Vignette")) {
                    vignette = Utils.getFilterByName(this, s);
                    continue;
                }
                GPUImageFilter f = Utils.getFilterByName(this, s);
                if (f != null)
                    mFilters.add(f);
            }
            // If Vignette is listed more than once, a single filter from its last occurrence is
            // added.
            if (vignette != null) {
                mFilters.add(vignette);
            }

        } else if (filterName != null){
            GPUImageFilter filter = Utils.getFilterByName(this, filterName);
            if (filter != null)
                mFilters.add(filter);
        }

        // Update background.
        getBitmapSync(this,mSetting.getBackgroundUrl());


    }

    /**
     * Null arguments are ignored, so a null never overwrites a stored asset.
     */
    WeatherAsset mLastAsset = null;
    public void setWeatherLastAsset(WeatherAsset asset) {
        if(asset == null)
            return;
            mLastAsset = asset;
    }

    public WeatherAsset getWeatherLastAsset() {
        return mLastAsset;
    }

    /**
     * The key is shared by the instance and static accessors and filled lazily from Manager's map
     * under "WW_KEY0". If the map or entry is missing it stays null, and each getter call retries
     * the lookup.
     */
    static String mAPI_KEY;

    public void setAPI_KEY(String key ) {mAPI_KEY = key;}
    public String getAPIWWKey()
    {
        if (mAPI_KEY == null)
            updateAPIKey();
        return mAPI_KEY;
    }

    public void updateAPIKey()
    {
        Map <String ,String>  apiKeys = Manager.getInstance(this).getApiKeys();
        if (apiKeys != null) {
            if (apiKeys.containsKey("WW_KEY0")) {
                setAPI_KEY(apiKeys.get("WW_KEY0"));
            }
        }
    }

    /**
     * This static variant serves callers that have only a Context and no service instance.
     */
    public static String getAPIWWKeyStatic(Context context)
    {
        if (mAPI_KEY == null)
            updateAPIKeyStatic(context);
        return mAPI_KEY;
    }

    public static void updateAPIKeyStatic (Context context)
    {
        Map <String ,String>  apiKeys = Manager.getInstance(context).getApiKeys();
        if (apiKeys != null) {
            if (apiKeys.containsKey("WW_KEY0")) {
                mAPI_KEY = apiKeys.get("WW_KEY0");
            }
        }
    }
}
