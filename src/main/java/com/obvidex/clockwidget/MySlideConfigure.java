/*
 * Lets the user pick, reorder and swipe the slides used as the clock widget's background, with a
 * live preview of the widget. onCreate takes the widget id and the optional code and type from
 * saved state or from the launching intent. It then queues message 301 (ads) and 305 (slides) on
 * msgHandler, so both run on the main thread after onCreate returns. Tapping a slide stores its
 * image, index and slideshow flag in Settings and reloads the preview background on a worker
 * thread. onResume and reported slide updates call drawWidget, which redraws the background,
 * clocks and time image from Settings.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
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
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;

import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.adapters.SlidesAdapter;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.interfaces.ShareClickListener;
import com.obvidex.clockwidget.interfaces.SlideClickListener;
import com.obvidex.clockwidget.models.db.Slide;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.CtrlProgressDialog;
import com.obvidex.clockwidget.utils.SwipeAndDragHelper;
import com.obvidex.clockwidget.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class MySlideConfigure extends BaseActivity implements ShareClickListener, SlideClickListener {
    final static String TAG = MySlideConfigure.class.getSimpleName();

    /**
     * Message ID posted by onShareClick, carrying the tapped row position in the INT_MSG entry.
     */
    public final static int MSG_SHARE_ITEM_SEL = 20000;
    /**
     * Gate for onShareClick: while it is null, share clicks post nothing.
     */
    List<?> mSharePayload = null;
    RecyclerView mListView;
    public CtrlProgressDialog progressDialog;
    SlidesAdapter adapter;
    /**
     * Filled from the "code" and "type" entries of the saved state or intent extras; each stays
     * null when its key is absent.
     */
    String currentCode = null;
    String type = null;
    private ImageView iv = null;
    Manager mMan;

    @Override
    protected void handleMessage(int what, Bundle bconf) {
        Message msg = msgHandler.obtainMessage();
        msg.what = what;
        msg.setData(bconf);
        msgHandler.sendMessage(msg);
    }

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myslide_configure);
        mMan = new Manager(this);
        mListView = (RecyclerView)findViewById(R.id.shareList);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(this));

        // On recreation the id is read from the saved bundle under "widgets_id", and only while
        // the launching intent still has extras; a fresh start reads EXTRA_APPWIDGET_ID from the
        // intent and falls back to INVALID_APPWIDGET_ID.
        if(savedInstanceState!=null){
            if(getIntent().getExtras() != null){
                mAppWidgetId = savedInstanceState.getInt("widgets_id", AppWidgetManager.INVALID_APPWIDGET_ID);
                if(savedInstanceState.getString("code")!=null)
                    currentCode = savedInstanceState.getString("code");
                if(savedInstanceState.getString("type")!=null)
                    type = savedInstanceState.getString("type");
            }
        }else{
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if(extras.getString("code")!=null)
                    currentCode = extras.getString("code");
                if(extras.getString("type")!=null)
                    type = extras.getString("type");
            }
        }
        // Created here so that onBackPressed, which hides it unconditionally, never finds it null.
        progressDialog = new CtrlProgressDialog(this);
        // 301: load ads
        sendPrivateMessage(301);

        // initControlls runs before message 305 is handled, because the handler only processes
        // queued messages after onCreate returns.
        initControlls();
        // 305: load slides
        sendPrivateMessage(305);
    }

    @Override
    protected void initControlls() {
        super.initControlls();
        iv =(ImageView)findViewById(R.id.time);
        if(mContinueButton!=null)
        {
            mContinueButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    loadSettings();
                }
            });
        }
    }

    /**
     * The first call builds the adapter and attaches one ItemTouchHelper driven by
     * SwipeAndDragHelper for swipe and drag; later calls only hand the fresh list from Settings to
     * the existing adapter, so the helper is never attached twice.
     */
    private void loadSlides(){
        List<Slide> list =Settings.getInstance(mContext).getSlideList();
        if(adapter == null) {
            adapter = new SlidesAdapter(this,list,this);
            SwipeAndDragHelper swipeDrag = new SwipeAndDragHelper(adapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeDrag);
            adapter.setTouchHelper(touchHelper);
            mListView.setAdapter(adapter);
            touchHelper.attachToRecyclerView(mListView);
        }else {
            adapter.setSlideList(list);
        }
        adapter.notifyDataSetChanged();
    }

    private void sendPrivateMessage(int Msg) {
        sendPrivateMessage(Msg, null, -1);
    }

    private void sendPrivateStringMessage(int Msg, String strParam) {
        sendPrivateMessage(Msg, strParam, -1);
    }

    private void sendPrivateIntMessage(int Msg, int param) {
        sendPrivateMessage(Msg, null, param);
    }

    /**
     * Packs the ID and optional parameters into a Bundle under MSG_ID, STR_MSG and INT_MSG, where
     * null and -1 mean no parameter; sendMessage only queues it, so the work runs later on the
     * handler's thread.
     */
    private void sendPrivateMessage(int Msg, String strParam, int intParam) {
        Message msg = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", Msg);
        b.putString("STR_MSG", strParam);
        b.putInt("INT_MSG", intParam);
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity;
     * IDs without a case are ignored.
     */
    final Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message msgReceived) {
            Bundle objData = msgReceived.getData();
            int nMsgId = objData.getInt("MSG_ID");
            switch (nMsgId)
            {
                case 200:
                {
                    // The message can arrive after finish(), so the widget is not shown on a
                    // finishing activity.
                    if (!isFinishing())
                        showAppWidget();
                    break;
                }
                case 305:
                {
                    loadSlides();
                    break;
                }
                case 301:
                {
                    // Interstitials are tried only once the overall run count exceeds 3, i.e. from
                    // the fourth run on, and only if Settings also allows them; the banner is
                    // tried on every run.
                    if(Settings.getInstance(mContext).getOverallRun() > 3)
                        loadIntertitial();
                    loadBanner();
                    break;
                }
            }
        }
    };

    AdView mAdView;
    void loadBanner(){
        loadAdsBanner();
    }

    /**
     * Does nothing when the show_ads resource is false or the layout has no adView; otherwise
     * makes the banner visible and requests an ad.
     */
    public void loadAdsBanner(){
        if(!mContext.getResources().getBoolean(R.bool.show_ads))
            return;
        mAdView = (AdView) findViewById(R.id.adView);
        if(mAdView==null)
            return;
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = getRequestBuilder();
        if(getResources().getBoolean(R.bool.show_ads))
            mAdView.loadAd(adRequest);
    }

    public AdRequest getRequestBuilder(){
        return new AdRequest.Builder().build();
    }

    private InterstitialAd interstitialAd;
    private void loadIntertitial(){
        if(Settings.getInstance(mContext).shouldShowInterstitialAds())
            loadAdsInt();
    }

    /**
     * The interstitial is shown from onAdLoaded as soon as it arrives; a failed load is only
     * logged, with a readable reason from getErrorReason.
     */
    public void loadAdsInt(){
        if(!mContext.getResources().getBoolean(R.bool.show_ads))
            return;
        String AD_UNIT_ID ="YOUR_AD_UNIT_ID";
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d(TAG, "Interstitial ad was not ready to be shown.");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String errorReason = getErrorReason(errorCode);
                Log.d(TAG, String.format("onAdFailedToLoad (%s)", errorReason));
            }
        });
        interstitialAd.loadAd(getRequestBuilder());
    }

    @Override
    protected void loadBackground() {
        sendPrivateMessage(305);
        drawWidget();
    }

    @SuppressLint("NewApi")
    protected void loadBackground(final String bg_url){
        new AsyncTask<String, Integer, Integer>() {
            Bitmap bmp = null;
            @Override
            protected Integer doInBackground(String... args) {
                if(WidgetService.getInstance()!=null)
                    bmp = WidgetService.getInstance().getBackgroundBmp(bg_url);
                if (bmp == null) {
                    bmp = WidgetService.getBitmapSync(MySlideConfigure.this, bg_url);
                }
                return null;
            }


            @Override
            protected void onPostExecute(Integer result) {
                View v = findViewById(R.id.timeframe);
                // Without a timeframe view nothing is applied; with a null bitmap the old
                // background stays, but the frame still opens settings on tap.
                if (v != null) {
                    if (bmp != null) {
                        if(Settings.getInstance(mContext).hasBorder())
                            inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#90f1f1f1"));
                        BitmapDrawable dr = new BitmapDrawable(getResources(), bmp);
                        // setBackground exists only from API 16 (JELLY_BEAN), so older versions
                        // use setBackgroundDrawable, which is why the NewApi lint check is
                        // suppressed.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            v.setBackgroundDrawable(dr);
                        } else {
                            v.setBackground(dr);
                        }
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadSettings();
                        }
                    });
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    @Override
    protected Handler getHandler() {
        return msgHandler;
    }

    private TextClock textClock, textClockDate;
    private LinearLayout timeBlock;
    /**
     * Background loading is asynchronous, so the clocks and time image below are set before the
     * bitmap appears.
     */
    public void drawWidget()
    {
        loadBackground(Settings.getInstance(mContext).getBackgroundUrl());
        textClock = (TextClock) findViewById(R.id.clock);
        textClockDate = (TextClock) findViewById(R.id.date);
        timeBlock = (LinearLayout) findViewById(R.id.timeBlock);

        WidgetUpdateService.setupPreviewClockWidget(this, textClock, textClockDate);

        if(iv!=null) {
            // Renders the time image from the stored font color and settings, laid out for
            // timeBlock.
            iv.setImageBitmap(Utils.buildImage(this, null, mSettings.getFontColor(), mSettings, timeBlock));
        }
    }

    /**
     * Redraws on every return to the activity, so changes made in the settings screen show up in
     * the preview.
     */
    protected void onResume()
    {
        drawWidget();
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onDestroy()
    {
        // The banner is destroyed to release its resources; it stays null when ads are off or the
        // layout lacks it.
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    public void onBackPressed() {
        progressDialog.hide();
        super.onBackPressed();

    }

    @Override
    public void onShareClick(int position) {
        if(mSharePayload == null) return;
        sendPrivateIntMessage(MSG_SHARE_ITEM_SEL,position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onSlideClick(Slide slide) {
        if(slide == null) return;
        Settings.getInstance(mContext).saveBackgroundUrl(slide.getImage());
        Settings.getInstance(mContext).setBackgroundIndex(slide.getIndex());
        Settings.getInstance(mContext).setSlideShowOn(true);
        loadBackground(slide.getImage());
        if(iv!=null) {
            iv.setImageBitmap(Utils.buildImage(this, Settings.getInstance(mContext).getFontColor(), Settings.getInstance(mContext)));
        }
    }

    @Override
    public void onSlideUpdates() {
        drawWidget();
    }

    /**
     * Maps the four AdRequest error codes to text for logging; any other code gives an empty
     * string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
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
}
