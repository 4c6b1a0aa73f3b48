/*
 * Activity that configures a clock home-screen widget: it previews the widget with the stored
 * background and font color, lists a catalog of backgrounds, and applies the user's choices.
 * onCreate reads the widget id and catalog code from the intent or saved state, inflates one of
 * two preview stubs, and starts background tasks that load the preview bitmap and the catalog.
 * Tapping a catalog item downloads its image, saves it to Settings and opens SettingsActivity.
 * Picking a color redraws the preview; accepting pushes the color to the widget, posts an EventBus
 * message that comes back through msgHandler, and finishes. Shared state lives in the activity
 * fields and in Settings, and onDestroy calls the static destroy methods of Settings, Manager,
 * ImageHandler and ImageLoader.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextClock;

import com.obvidex.clockwidget.adapters.CategoryAdapter;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.adapters.WidgetsAdapter;
import com.obvidex.clockwidget.config.Messages;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.SaleItem;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.CtrlProgressDialog;
import com.obvidex.clockwidget.utils.ImageHandler;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.MarginDecoration;
import com.obvidex.clockwidget.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorConfigure extends Activity {

    final String TAG = ColorConfigure.class.getSimpleName();
    public static int mAppWidgetDefaultId = 268435456;

    public static final int NUMBER_OF_ADS = 3;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Holds -1 only until onCreate loads the stored font color; after that it is the color shown
     * in the picker and written back to the widget.
     */
    private int mColor = -1;
    public int frame = 1;

    /**
     * Set to this in onCreate so inner listeners and adapters can pass the activity as a context.
     */
    ColorConfigure me = null;

    private ListView mListView = null;
    /**
     * Typed as Object because the list holds catalog maps and may also receive native ad objects
     * spliced in by insertAdsInMenuItems.
     */
    ArrayList<Object> mCatalog = new ArrayList<>();

    String currentCode = null;
    String type = null;
    String currentWidget = null;

    String purchaseSku = null;
    String purchasePath = null;
    String purchaseName = null;
    String purchaseCode = null;
    String purchaseItem = null;
    private ImageView iv = null;
    CtrlProgressDialog progressDialog;

    Manager mMan;
    ImageLoader mImageLoader;
    WidgetsAdapter wAdapter;
    int appWidgetId;

    View mConfig_fl;
    /**
     * Points at whichever preview was inflated (normal or large), so later lookups do not need to
     * check isLarge.
     */
    View inflatedPreview;
    View inflatedPreviewNormal;
    View inflatedPreviewLarge;

    private TextClock textClock;
    private TextClock textClockDate;
    private LinearLayout timeBlock;
    boolean isLarge = false;
    ViewStub mPreviewStub;
    ViewStub mPreviewStubLarge;
    private ProgressBar mProgressBar;
    Context mContext;
    AdView mAdView;

    // The AdLoader used to load ads.
    private AdLoader adLoader;
    private Dialog consumeCouponDialog;
    private InterstitialAd interstitialAd;

    // List of native ads that have been successfully loaded.
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    RecyclerView mListLayout;
    CategoryAdapter mCategoryAdapter;
    ArrayList<HashMap<String, String>> mCategories;
    UnifiedNativeAd myUnifiedNativeAd;

    Settings mSettings;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_configure);
        mContext = this;

        mSettings = new Settings(this);
        mColor = mSettings.getFontColor();
        mMan = new Manager(this);
        mImageLoader = new ImageLoader(this, msgHandler);
        isLarge = mSettings.isLargeLayout();

        // Each stub gets its layout set here, but only the one matching isLarge is inflated below;
        // the other stays an empty placeholder.
        mPreviewStub = (ViewStub) findViewById(R.id.preview_layout);
        mPreviewStub.setLayoutResource(R.layout.preview_normal);

        mPreviewStubLarge = (ViewStub) findViewById(R.id.preview_layout_large);
        mPreviewStubLarge.setLayoutResource(R.layout.preview_large);
        // These lookups run before a stub is inflated, and drawWidget repeats them each time it
        // renders.
        textClock = (TextClock) findViewById(R.id.clock);
        textClockDate = (TextClock) findViewById(R.id.date);
        timeBlock = (LinearLayout) findViewById(R.id.timeBlock);
        if (!isLarge) {
            inflatedPreviewNormal = mPreviewStub.inflate();
            inflatedPreview = inflatedPreviewNormal;
        }
        else{
            inflatedPreviewLarge = mPreviewStubLarge.inflate();
            inflatedPreview = inflatedPreviewLarge;
        }
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // The tappable frame is looked up inside the chosen preview, so the background and the
        // click listener set by loadBackground land on the visible layout.
        mConfig_fl = inflatedPreview.findViewById(R.id.timeframe);

        mListLayout = (RecyclerView) findViewById(R.id.widget_List);
        mListLayout.addItemDecoration(new MarginDecoration(this));
        mListLayout.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(llm);

        // Registration errors are swallowed, so the activity still opens; in that case the event
        // posted by showAppWidget reaches no subscriber.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {

        }

        me = this;
        // On recreation the id comes from the saved bundle with a default of 0, not
        // INVALID_APPWIDGET_ID, and it is restored only when the launching intent still has
        // extras.
        if (savedInstanceState != null) {
            if (getIntent().getExtras() != null) {
                mAppWidgetId = savedInstanceState.getInt("widgets_id", 0);
                if (savedInstanceState.getString("code") != null) {
                    currentCode = savedInstanceState.getString("code");
                }
                if (savedInstanceState.getString("type") != null) {
                    type = savedInstanceState.getString("type");
                }
            }
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing id leaves INVALID_APPWIDGET_ID; code and type are overwritten only
                // when present, so their null defaults survive absent extras.
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (extras.getString("code") != null) {
                    currentCode = extras.getString("code");
                }
                if (extras.getString("type") != null) {
                    type = extras.getString("type");
                }
            }
        }

        progressDialog = new CtrlProgressDialog(this);
        iv = (ImageView) findViewById(R.id.time);
        loadBackground();
        // The bar stays visible until loadCategory hides it, which happens only when the catalog
        // turns out non-empty.
        showProgressbar();

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // The thread pool executor lets the catalog load run alongside loadBackground's task
            // instead of queuing behind it on the default serial executor.
            new grabCatalog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        }
        else{
            new grabCatalog().execute(new String[]{});
        }

        MobileAds.initialize(this,
                getString(R.string.admob_native_app_id));
    }

    private void showProgressbar(){
        if(mProgressBar != null){
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressbar(){
        if(mProgressBar != null){
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the id under the MSG_ID key in the data bundle, because the handler switches on that
     * key and not on Message.what.
     */
    private void sendPrivateMessage(int msg) {
        Message msgObj = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg);
        msgObj.setData(b);
        msgHandler.sendMessage(msgObj);
    }

    /**
     * Created as a field while the activity is built on the main thread, so every case below runs
     * on the UI thread.
     */
    final Handler msgHandler = new Handler() {

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();

			// Message.getData creates an empty bundle when none was set, so a message without an
			// MSG_ID entry reads 0 and matches no case.
			int msgId = b.getInt("MSG_ID");

			switch (msgId) {

                case 301:
					break;
                case 100:
                    Log.d(TAG, "MSG_SHUTDOWN received ");
                    finish();
                    break;
                case 200:
                    // showAppWidget posts 200 itself; once finishing, the echo is dropped.
                    if (!isFinishing())
                        showAppWidget();
                    break;
                case 10001:
                    // Sent by grabWidgets after it finishes, so the loading dialog is gone before
                    // SettingsActivity opens.
                    progressDialog.hide();
                    break;
			}
		}
	};

    @SuppressLint("NewApi")
    private void loadBackground() {
        // The bitmap is fetched synchronously on a worker thread and applied in onPostExecute on
        // the UI thread; onCreate and drawWidget both start this task.
        new AsyncTask<String, Integer, Integer>() {
            Bitmap bmp = null;
            @Override
            protected Integer doInBackground(String... params) {
                bmp = WidgetService.getBitmapSync(ColorConfigure.this, mSettings.getBackgroundUrl());
                return null;
            }
            @Override
            protected void onPostExecute(Integer result) {
                if(mConfig_fl != null) {
                    if (bmp != null) {
                        // The translucent container tint is applied only when a background bitmap
                        // was actually loaded.
                        if (mSettings.hasBorder()) {
                            View container = inflatedPreview.findViewById(R.id.container);
                            container.setBackgroundColor(Color.parseColor("#90f1f1f1"));
                        }

                        BitmapDrawable bg = new BitmapDrawable(getResources(), bmp);
                        // setBackground exists only from JELLY_BEAN on, so older devices use the
                        // deprecated setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mConfig_fl.setBackgroundDrawable(bg);
                        } else {
                            mConfig_fl.setBackground(bg);
                        }
                    }

                    // The listener is attached even when no bitmap was loaded, so tapping the
                    // preview always leads to loadSettings.
                    mConfig_fl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadSettings();
                        }
                    });
                }
                super.onPostExecute(result);
            }
        }.execute(new String[]{});
    }

    public void onChooseColorClick(View view)
    {
        // The dialog opens on the current mColor; cancelling changes nothing, while OK stores the
        // new color and redraws the preview right away.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, mColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog)
            {
            }
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color)
            {
                mColor = color;
                mSettings.setFontColor(mColor);
                drawWidget();
            }
        });

        dialog.show();
    }

    public void onAcceptClick(View view) {
        // It is the responsibility of the configuration activity to update the app widget
        showAppWidget();
    }

    private void showAppWidget() {
        // The font color is stored before the widget is updated. If no color was picked, mColor is
        // still the stored one.
        mSettings.setFontColor(mColor);
        // Pushes the color straight to the widget through GenericClockWidget with mAppWidgetId,
        // which may still be INVALID_APPWIDGET_ID if the launch intent carried none.
        GenericClockWidget.updateAppWidget(ColorConfigure.this, AppWidgetManager.getInstance(ColorConfigure.this), mAppWidgetId, mColor);
        Bundle b = new Bundle();
        b.putInt("MSG_ID", 200);
        // With a MAIN-mode subscriber, processEvent may run inside this call, but it only queues a
        // handler message, which is handled after finish() below has run.
        postEvent(200, b);

        Utils.launchAlarmManager(ColorConfigure.this);
        // Besides the direct update above, the alarm setup and this broadcast trigger the regular
        // update path.
        Intent updateIntent = new Intent("com.obvidex.clockwidget.action.UPDATE");
        sendBroadcast(updateIntent);
        finish();
    }

    public void drawWidget() {
        // Re-renders the whole preview: background, live clock views, then a bitmap built from the
        // stored font color into the time image.
        loadBackground();
        textClock = (TextClock) findViewById(R.id.clock);
        textClockDate = (TextClock) findViewById(R.id.date);
        timeBlock = (LinearLayout) findViewById(R.id.timeBlock);
        WidgetUpdateService.setupPreviewClockWidget(ColorConfigure.this, textClock, textClockDate);
        if(iv != null) {
            // Reads the color back from Settings, so the color picked in onOk appears here because
            // it was saved first.
            iv.setImageBitmap(Utils.buildImage(this, null, mSettings.getFontColor(), mSettings, timeBlock));
        }
    }

    @Override
    protected void onResume() {
        // Redrawing on every resume picks up changes made while the activity was in the
        // background.
        drawWidget();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads when savedInstanceState is non-null.
        outState.putInt("widgets_id", mAppWidgetId);
        outState.putString("code", currentCode);
        outState.putString("type", type);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if            (mAdView != null) {
            mAdView.destroy();
        }
        try {
            // Only the last native ad loaded is kept in myUnifiedNativeAd, so that is the one
            // destroyed here; exceptions are ignored.
            if (myUnifiedNativeAd != null) {
                myUnifiedNativeAd.destroy();
            }
        }catch (Exception e){}

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        // These static teardown calls run on every destroy, including rotation, so the helpers are
        // presumably set up again by the next onCreate.
        Settings.destroy();

        Manager.destroy();
        ImageHandler.destroy();
        ImageLoader.destroy();
    }

    public void widgetSetup() {
        Log.d(TAG, "## widgetSetup");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Reads the id from the intent with a default of 0, separately from mAppWidgetId, and
            // keeps the field's earlier value when there are no extras.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Now the widget can be setup correctly
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews = WidgetUpdateService.createWidgetRemoteView(this);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // RESULT_OK with the widget id is the result the launcher expects from a configuration
        // activity.
        setResult(RESULT_OK, resultValue);
    }

    /* Messaging Stuff */

    /**
     * Post event to Event Bus
     *
     * @param msgId
     * @param b
     */
    public void postEvent(int msgId, Bundle b) {
        // A null or empty bundle sends a Messages without payload, which then reaches the handler
        // with no MSG_ID and is ignored.
        if (b == null || b.isEmpty())
            EventBus.getDefault().post(new Messages(msgId));
        else
            EventBus.getDefault().post(new Messages(msgId, b));
    }

    /**
     * Post event to Event Bus
     *
     * @param msgId
     */
    public void postEvent(int msgId) {
        postEvent(msgId, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        // Runs on the main thread because of ThreadMode.MAIN, and hands the id and payload to
        // msgHandler.
        if (event == null) return;
        int msgId = event.getId();
        Bundle b = event.getPayload();
        handleMessage(msgId, b);
    }

    protected void handleMessage(int msgId, Bundle b) {
        Message msgObj = msgHandler.obtainMessage();
        // Message.what is set, but handleMessage switches only on the MSG_ID entry of the bundle.
        msgObj.what = msgId;
        msgObj.setData(b);
        msgHandler.sendMessage(msgObj);
    }

    private class grabCatalog extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Appends to the shared mCatalog from the worker thread; the adapter is created only
            // afterwards, in onPostExecute.
            ArrayList<HashMap<String, String>> lst = mMan.getCatalog(currentCode);
            if (lst != null) {
                mCatalog.addAll(lst);
            }
            return 0;
        }
        @Override
        protected void onPreExecute() {
        }
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Integer result) {
            // An empty or failed catalog leaves the list without an adapter and the progress bar
            // spinning.
            if (mCatalog != null && !mCatalog.isEmpty() && mListLayout != null) {
                if (getResources().getBoolean(R.bool.show_ads)) {
                    loadCategory();
                }
                else {
                    loadCategory();
                }
            }
        }
    }
    private void loadCategory(){
        hideProgressbar();
        if(mListLayout != null){
            // A new adapter is built each call, so it reflects whatever mCatalog holds at that
            // moment, ads included; item clicks are routed to onPurchaseItemClick.
            mCategoryAdapter = new CategoryAdapter(me, mCatalog, currentCode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPurchaseItemClick(v);
                }
            });
            mListLayout.setAdapter(mCategoryAdapter);
        }
    }

    public void loadSettings() {
        // CLEAR_TOP drops activities above an existing SettingsActivity; the widget is then set up
        // with this intent's id and this screen closes.
        Intent intent = new Intent(me, SettingsActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        widgetSetup(); // TODO: may be we should not do it
        finish();
    }

    /**
     * Downloads the selected background through ImageLoader behind a loading dialog, stores it as
     * the widget background, then moves on to SettingsActivity.
     */
    private class grabWidgets extends AsyncTask<String, Integer, Integer>{
        Bitmap bmp = null;
        String mItem = null;
        public grabWidgets(String item){
            mItem = item;
        }

        @Override
        protected Integer doInBackground(String... params) {
            bmp = mImageLoader.getBitmap(mItem);
            return 0;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showMessage(getString(R.string.loading));
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // dismiss can throw IllegalArgumentException if the dialog's window is already
                // detached, for example after the activity was torn down.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {

            }
            if(mConfig_fl != null) {
                BitmapDrawable bg = new BitmapDrawable(getResources(), bmp);
                // Unlike loadBackground, this always uses setBackgroundDrawable, whatever the
                // platform version.
                mConfig_fl.setBackgroundDrawable(bg);
                mSettings.setLastMessage("");
                // currentWidget was set by onLoadItemClick right before this task started, so it
                // is the URL of the image just loaded.
                mSettings.saveBackgroundUrl(currentWidget);
            }
            Message msgObj = msgHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 10001);
            msgObj.setData(b);
            msgHandler.sendMessage(msgObj);
            // Called unconditionally, so even if the frame was not found the flow still continues
            // to SettingsActivity and finishes this activity.
            loadSettings();
        }
    }

    @Override
    public void onBackPressed() {
        progressDialog.hide();

        super.onBackPressed();
    }

    private void insertAdsInMenuItems() {
        // When no ads arrived the catalog is shown unchanged.
        if (mNativeAds.size() <= 0) {
            loadCategory();
            return;
        }
        // Spreads the ads evenly starting at position 3: with 10 catalog items and 3 ads, offset
        // is 10/3+1 = 4, so ads go in at 3, 7 and 11, each index valid because earlier inserts
        // already grew the list to 11 and 12.
        int offset = (mCatalog.size() / mNativeAds.size()) + 1;
        int index = 3;
        for (UnifiedNativeAd ad : mNativeAds) {
            mCatalog.add(index, ad);
            index = index + offset;
        }
        loadCategory();
    }

    private void loadNativeAds() {

        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_banner_id));
        // Up to NUMBER_OF_ADS ads are requested; each success is collected, and insertion happens
        // once the loader reports it is no longer loading.
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                        // If this callback occurs after the activity is destroyed, you must call
                        // destroy and return or you may get a memory leak.
                        mNativeAds.add(unifiedNativeAd);
                        // Checking isLoading makes the list get built once, after the last ad of
                        // the batch, rather than once per ad.
                        if (!adLoader.isLoading()) {
                            insertAdsInMenuItems();
                        }
                        // Kept so onDestroy can destroy it; an ad arriving after destruction is
                        // destroyed here, though it was already added to mNativeAds above.
                        myUnifiedNativeAd = unifiedNativeAd;
                        if (isDestroyed()) {
                            unifiedNativeAd.destroy();
                            return;
                        }
                    }

                }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Handle the failure by logging, altering the UI, and so on.
                Log.e("MainActivity",  "The previous native ad failed to load. Attempting to" +
                        " load another.");
                // A failure that ends the batch still triggers insertion, so the ads that did load
                // are shown.
                if (!adLoader.isLoading()) {
                    insertAdsInMenuItems();
                }
            }
        }).build();

        // Load the Native ads.
        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);

    }
    private String getErrorReason(int errorCode) {
        // Codes not listed below return this empty string.
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    public void onPurchaseItemClick(View v) {
        onLoadItemClick(v);
    }
    @SuppressLint("NewApi")
    public void onLoadItemClick(View v) {
        v.getTag();
        // Views without a SaleItem tag are ignored.
        if(v.getTag() instanceof SaleItem) {
            SaleItem m = (SaleItem) v.getTag();
            purchasePath = m.path;
            purchaseName = m.name;
            purchaseCode = m.code;
            purchaseItem = m.path_purchase;
            // The SKU is derived from the concatenated code and name.
            purchaseSku = Utils.getSKU(m.code + m.name);
            // Only items with a non-empty path_purchase store their code and start a download;
            // other items only update the purchase fields.
            if(purchaseItem != null && !purchaseItem.equals("")) {
                mSettings.setCode(purchaseCode);
                currentWidget = purchaseItem;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new grabWidgets(purchaseItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }
                else{
                    new grabWidgets(purchaseItem).execute(new String[]{});
                }
            }
        }
    }

}
