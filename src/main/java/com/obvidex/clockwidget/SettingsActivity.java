/*
 * Lets the user configure a clock widget on a six-page ViewPager bound to the shared Settings
 * object, shown above a live preview. Most controls write a value to Settings and then call
 * drawWidget or drawWidgetPos, which post message 400 to msgHandler so the preview bitmap is
 * rebuilt on the UI thread; drawWidget also reloads the preview background first. The format, font
 * and launch-app dialogs re-bind every remembered page when they close, so page summaries show the
 * new values. Weather cities are searched and fetched on AsyncTasks through Manager. Finishing
 * broadcasts a widget update, posts EventBus messages 200 and 100 and returns the widget id.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import com.obvidex.clockwidget.adapters.ApplicationAdapter;
import com.obvidex.clockwidget.adapters.CityAdapter;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Messages;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.ClearableAutoCompleteTextView;
import com.obvidex.clockwidget.utils.ImageHandler;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.TypefaceCache;
import com.obvidex.clockwidget.utils.Utils;
import com.obvidex.clockwidget.widgets.MultiSpinner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.internal.LinkedTreeMap;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements OnClickListener so that one onClick switch handles checkboxes and buttons from every
 * page by view id; the remaining controls get anonymous listeners in initPagerControl and
 * initWeatherPageControls.
 */
public class SettingsActivity extends Activity implements OnClickListener {

    //@formatter:off
    static final String TAG = "SettingsActivity";
    final String[] page_titles = new String[] { "General", "Fonts", "Position",
            "Effects", "Actions", "About" };
    /**
     * Patterns offered by the date format dialog. The chosen pattern string itself is stored in
     * Settings and later compared with equals to mark the checked row, so a stored pattern that is
     * no longer listed here leaves no row checked.
     */
    final String[] date_format = new String[] { "EEEE, MMMM d", "EEEE d MMMM",
            "EEEE MMMM d", "EEE d MMMM", "dd MMMM yyyy", "yyyy/MM/dd",
            "yyyy.MM.dd", "dd.MM.yyyy", "dd-M-yyyy", "EEEE, dd-M-yyyy",
            "yyyy-M-dd", "EEEE, dd,M,yyyy", "EEEE, yyyy-M-dd", "MM/dd/yyyy",
            "EEE MMM dd" };
    /**
     * Parallel to page_views: index i gives the title of the page inflated from page_views[i].
     * MyAdapter takes its page count from this array, so both arrays must keep the same length and
     * order.
     */
    final int[] page_titles_res = new int[] { R.string.weather,
            R.string.effects, R.string.widget, R.string.fonts,
            R.string.actions, R.string.about };
    /**
     * Layouts of the pager pages. Every page goes through initPagerControl, which null-checks each
     * control it looks up because each layout holds only some of them.
     */
    final int[] page_views = new int[] { R.layout.weather_page,
            R.layout.effects_page, R.layout.general_page, R.layout.fonts_page,
            R.layout.applications_page, R.layout.about_page };
    //@formatter:on

    private int mAppWidgetId = 0;

    /** Min dialogs size (% of width) */
    static final float MIN_DIALOG_WIDHT = 0.80f;

    /** Constants */
    int increment = 4;
    /**
     * Step added to or taken from an alpha value on each button press, with the result clamped to
     * 0..255; e.g. 250 + 20 = 270 is stored as 255. Positions move by increment, 4 units per
     * press.
     */
    int alph_increment = 20;

    /** Current weather code */
    String currentCode = null;
    String type = null;
    String currentWidget = null;

    Context mContext = null;
    AlertDialog mTimeFormatDialog = null;
    AlertDialog mDateFormatDialog = null;
    AlertDialog mFontTypeDialog = null;
    /**
     * Held so the list's item click can dismiss the dialog once an app is chosen; each call to
     * showLaunchApplicationDialog replaces it.
     */
    AlertDialog mLaunchAppDialog = null;
    Manager mManager = null;
    /**
     * Two stubs for the two preview sizes; onCreate inflates only the one matching isLargeLayout,
     * and the other stays an uninflated ViewStub.
     */
    ViewStub mPreviewStub = null;
    ViewStub mPreviewStubLarge = null;
    private ImageView iv = null;
    ImageLoader imageLoader = null;
    private LayoutInflater mInflater = null;
    /**
     * Set by openCitySelectionDialog and used by mListener to show the chosen city; it is null
     * until the city dialog has been opened once.
     */
    ClearableAutoCompleteTextView autoCompleteTextView;
    /**
     * Slideshow speed field of the page that holds it. initPagerControl captures it, and
     * saveInputs reads it back on pause and destroy.
     */
    EditText mDiaShowSpeed = null;
    Dialog mCitydialog = null;
    /**
     * Last preview bitmap built by performDrawWidget; it is replaced on every redraw and cleared
     * in onDestroy.
     */
    private Bitmap mWidgetBitmap = null;
    Settings mSettings = null;
    /** Color controller */
    private int mColor = Color.WHITE;
    private PackageManager packageManager = null;
    /**
     * Launchable apps found by the background task in showLaunchApplicationDialog. Item clicks
     * index into it by position, so it must match the adapter built from it.
     */
    private List<ApplicationInfo> applist = null;
    private ApplicationAdapter listadaptor = null;
    private ProgressDialog mProgress = null;
    private LinearLayout weather_city_layout = null;
    /**
     * Show-city checkbox of the weather page, kept so that removing the last city from the clear
     * dialog can uncheck it.
     */
    private CheckBox checkShowCity = null;
    CityAdapter mCityAdapter = null;
    /**
     * One inflated view per pager position, keyed by position. The dialog OK and dismiss listeners
     * iterate it to re-initialise each page's controls.
     */
    HashMap<Integer, View> mViewPages = new HashMap<Integer, View>();
    /**
     * Read once in onCreate; it decides which preview stub is inflated.
     */
    boolean isLarge = false;
    /**
     * Ads
     */
    private InterstitialAd interstitialAd;

    /**
     * Created with the thread that builds the activity, so posting here moves preview redraws onto
     * the UI thread. The command is read from the "MSG_ID" bundle entry written by
     * sendPrivateMessage, not from Message.what: 400 rebuilds the preview, 301 checks for an
     * interstitial, and any other id is ignored.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message mgs) {
            int msg_id = mgs.getData().getInt("MSG_ID");
            switch (msg_id) {
            case 400:
                performDrawWidget();
                break;
            case 301:
                // The check runs only after more than three overall runs, e.g. a count of 4 passes
                // and a count of 3 does not.
                if (mSettings.getOverallRun() > 3)
                    loadIntertitial();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Inflates the preview, reads the widget id, weather code and type, attaches the pager, looks
     * up the preview views and queues the first redraw and the interstitial check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mContext = this;
        mSettings = Settings.getInstance(this);

        mManager = new Manager(this);
        imageLoader = new ImageLoader(this, msgHandler);

        packageManager = getPackageManager();
        isLarge = mSettings.isLargeLayout();

        mPreviewStub = (ViewStub) findViewById(R.id.preview_layout);
        mPreviewStub.setLayoutResource(R.layout.preview_normal);

        mPreviewStubLarge = (ViewStub) findViewById(R.id.preview_layout_large);
        mPreviewStubLarge.setLayoutResource(R.layout.preview_large);

        // Exactly one stub is inflated. inflatedPreview points at whichever preview is live, so
        // loadBackground can tint its container.
        if (!isLarge) {
            inflatedPreviewNormal = mPreviewStub.inflate();
            inflatedPreview = inflatedPreviewNormal;
        } else {
            inflatedPreviewLarge = mPreviewStubLarge.inflate();
            inflatedPreview = inflatedPreviewLarge;
        }

        // When the activity is recreated, the values come from the saved bundle under
        // "widgets_id", "code" and "type", but only if the launching intent also had extras;
        // otherwise they keep their defaults (id 0, null strings).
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
            // First launch: the widget id comes from EXTRA_APPWIDGET_ID and falls back to
            // INVALID_APPWIDGET_ID when absent; "code" and "type" are copied only when present.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (extras.getString("code") != null) {
                    currentCode = extras.getString("code");
                }
                if (extras.getString("type") != null) {
                    type = extras.getString("type");
                }
            }
        }

        // populate custom view pages pager
        MyAdapter mAdapter = new MyAdapter(this);
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The pager builds its pages through MyAdapter.instantiateItem, which also records them in
        // mViewPages and runs initPagerControl on each one.
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // The indicator shows the titles returned by MyAdapter.getPageTitle.
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // initControllers must run before any dialog opens, because the dialogs size themselves
        // from the display rectangle it measures.
        initControllers();
        drawWidget();

        // Message 301 goes through the handler, so the interstitial check runs after onCreate
        // returns.
        sendPrivateMessage(301);
    }

    /**
     * Registers with the default EventBus while the activity is visible. Any exception thrown by
     * register is swallowed so that resume continues.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
    }

    /**
     * The typed slideshow speed is saved before pausing, so a value edited without pressing any
     * button is kept.
     */
    @Override
    protected void onPause() {
        saveInputs();
        super.onPause();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the id and an optional bundle in a Messages object on the default EventBus. A null or
     * empty bundle sends the id alone, e.g. postEvent(5, new Bundle()) posts new Messages(5).
     */
    public void postEvent(final int id, final Bundle payload) {
        if (payload != null && !payload.isEmpty()) {
            EventBus.getDefault().post(new Messages(id, payload));
        } else {
            EventBus.getDefault().post(new Messages(id));
        }
    }

    /**
     * Saves the slideshow speed, releases the banner and the shared Settings, Manager,
     * ImageHandler and ImageLoader singletons, and drops view and handler references. Once
     * msgHandler is null, later sendPrivateMessage calls return without posting.
     */
    @Override
    protected void onDestroy() {
        saveInputs();
        if (mAdView != null)
            mAdView.destroy();
        mAdView = null;
        Settings.destroy();
        Manager.destroy();
        ImageHandler.destroy();
        ImageLoader.destroy();
        msgHandler = null;
        mWidgetBitmap = null;
        iv = null;
        textClock = null;
        textClockDate = null;
        super.onDestroy();
    }

    private void saveInputs() {
        // Runs only after a page holding the speed field has been initialised.
        if (mDiaShowSpeed != null) {
            String value = mDiaShowSpeed.getText().toString();
            try {
                // Non-numeric or empty text throws NumberFormatException, which is ignored, so the
                // last stored speed stays; e.g. "12" stores 12 and "" changes nothing.
                mSettings.setSlideshowSpeed(Integer.parseInt(value));
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Looks up the preview's time image, the two TextClocks and the time block that
     * performDrawWidget uses. It also records the window's visible frame, whose width and height
     * size the dialogs.
     */
    private void initControllers() {
        iv = (ImageView) findViewById(R.id.time);
        textClock = (TextClock) findViewById(R.id.clock);
        textClockDate = (TextClock) findViewById(R.id.date);
        timeBlock =  (LinearLayout)findViewById(R.id.timeBlock);
        mDialogDisplayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(
                mDialogDisplayRectangle);
    }

    /**
     * Puts the command id into the message bundle under "MSG_ID", where handleMessage reads it. It
     * returns silently once onDestroy has cleared msgHandler.
     */
    private void sendPrivateMessage(int what) {
        if (msgHandler == null)
            return;
        Message msgObj = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", what);
        msgObj.setData(b);
        synchronized (msgHandler) {
            msgHandler.sendMessage(msgObj);
        }
    }

    /** Preview frame that receives the configured background */
    View mConfig_fl = null;
    /**
     * Fetches the configured background bitmap with WidgetService.getBitmapSync and installs it on
     * the preview frame, which is looked up once and cached. If no bitmap comes back, the preview
     * keeps its previous background and border.
     */
    @SuppressLint("NewApi")
    private void loadBackground() {
        if (mConfig_fl == null)
            mConfig_fl = findViewById(R.id.timeframe);
        if (mConfig_fl != null) {
            Bitmap b = WidgetService.getBitmapSync(this,
                    mSettings.getBackgroundUrl());
            if (b != null) {
                
                // With a border enabled, the container behind the frame gets a partly transparent
                // light tint; otherwise it gets the same colour at zero alpha, so toggling the
                // border shows in the preview.
                if(mSettings.hasBorder()){
                //now apply border
                  inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#90f1f1f1"));
                } else
                  inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#00f1f1f1"));
                BitmapDrawable background = new BitmapDrawable(this.getResources(), b);
                // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable; the NewApi lint suppression on this method covers that
                // call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    mConfig_fl.setBackgroundDrawable(background);
                else
                    mConfig_fl.setBackground(background);
            }
        }
    }

    /**
     * Redraws the preview without reloading the background. Position buttons use it because only
     * the text layout changes.
     */
    public void drawWidgetPos() {
        sendPrivateMessage(400);
    }

    /**
     * Full redraw: reloads the background immediately, then queues the preview rebuild through the
     * handler.
     */
    public void drawWidget() {
        loadBackground();
        sendPrivateMessage(400);
    }

    private TextClock textClock = null;
    private TextClock textClockDate = null;
    private LinearLayout timeBlock = null;
    View inflatedPreviewNormal = null;
    View inflatedPreviewLarge = null;
    View inflatedPreview = null;

    /**
     * Runs on message 400. It configures the preview TextClocks via WidgetUpdateService, then
     * renders the current Settings into a bitmap with Utils.buildImage, using the stored font
     * colour and the time block, and shows it in the preview image. It is skipped once onDestroy
     * clears iv.
     */
    public void performDrawWidget() {
        WidgetUpdateService.setupPreviewClockWidget(this, textClock, textClockDate);
        if (iv != null) {
            mWidgetBitmap = Utils.buildImage(this, null, mSettings.getFontColor(), mSettings, timeBlock);
            iv.setImageBitmap(mWidgetBitmap);
        }
    }

    /**
     * Holds the banner from the most recently initialised page that has one. Each such page init
     * overwrites it, and onDestroy destroys only this one.
     */
    AdView mAdView;

    /**
     * Called on every page init, including the re-inits after each dialog closes, so a page with a
     * banner issues a new ad request each time.
     */
    void loadBanner(View v) {
        loadAdsBanner(v);
    }

    /**
     * Load the google ad.
     */
    public void loadAdsBanner(final View v) {
        // Builds with show_ads false return here without touching the page; a page without an
        // adView also returns unchanged.
        if (!mContext.getResources().getBoolean(R.bool.show_ads)) {
            return;
        }

        mAdView = (AdView) v.findViewById(R.id.adView);
        if (mAdView == null) {
            return;
        }
        if (getResources().getBoolean(R.bool.show_ads) == false) {
            mAdView.setVisibility(View.GONE);
            return;
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }
        final AdRequest requestBuilder = getRequestBuilder();
        if (getResources().getBoolean(R.bool.show_ads))
            mAdView.loadAd(requestBuilder);
    }

    /**
     * Builds the ad request.
     */
    public AdRequest getRequestBuilder() {
        return new AdRequest.Builder().build();
    }

    private void loadIntertitial() {
        mSettings.shouldShowInterstitialAds();
    }

    /**
     * Opens the colour picker seeded with mColor. That field starts white and changes only when a
     * colour is confirmed here, so the picker opens on the last colour chosen in this activity
     * instance, not on the stored font colour. OK stores the colour as the font colour and
     * redraws; cancel changes nothing.
     */
    public void onChooseColorClick(View v) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, mColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        mColor = color;
                        mSettings.setFontColor(mColor);
                        drawWidget();
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
        dialog.show();
    }

    /**
     * Visible display frame measured in initControllers. It is null before then, so dialogs must
     * not be opened earlier.
     */
    Rect mDialogDisplayRectangle = null;

    /**
     * Shows a dialog listing installed apps that have a launch intent; choosing one stores its
     * package name and label as the click action.
     */
    public void showLaunchApplicationDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.applications_dialog, null);
        // Minimum width is 80% of the visible frame, e.g. a 1080-pixel frame gives 864.
        view.setMinimumWidth((int) (mDialogDisplayRectangle.width() * MIN_DIALOG_WIDHT));
        final ListView list = (ListView) view.findViewById(R.id.list);
        // The package scan runs off the UI thread behind a progress dialog. The adapter is
        // attached in onPostExecute, so the list has no rows and takes no clicks until the scan
        // ends.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Assigns the field read by the item click listener, so click positions map onto
                // this filtered list.
                applist = checkForLaunchIntent(packageManager
                        .getInstalledApplications(PackageManager.GET_META_DATA));
                listadaptor = new ApplicationAdapter(SettingsActivity.this,
                        R.layout.snippet_list_row, applist);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                list.setAdapter(listadaptor);
                mProgress.dismiss();
            }

            @Override
            protected void onPreExecute() {
                mProgress = ProgressDialog.show(mContext, null,
                        mContext.getString(R.string.loading_applications));
            }
        }.execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                ApplicationInfo app = applist.get(position);
                if (app != null) {
                    mSettings.setRunPackageName(app.packageName);
                    // The user-visible label is stored through setRunClassName; initPagerControl
                    // shows this value on the page once a package name is set.
                    String name = (String) packageManager
                            .getApplicationLabel(app);
                    mSettings.setRunClassName(name);
                    // Dismissing fires dialogsDismisListener, which re-initialises the pages so
                    // the new app name appears.
                    mLaunchAppDialog.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_application);
        builder.setView(view);
        // OK and dismiss both re-initialise every page. Pressing OK also closes the dialog, so the
        // pages are re-initialised twice.
        builder.setPositiveButton(R.string.ok, dialogOkListener);
        mLaunchAppDialog = builder.create();
        mLaunchAppDialog.show();
        // Set after show, but still in place by the time the user closes the dialog.
        mLaunchAppDialog.setOnDismissListener(dialogsDismisListener);
    }

    /**
     * Shows radio buttons for system, 12-hour and 24-hour time, plus AM/PM and leading-zero
     * checkboxes that are visible only in 12-hour mode. Every change is written to Settings and
     * redraws the preview immediately.
     */
    public void showTimeFormatDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_format_dialog, null);
        view.setMinimumWidth((int) (mDialogDisplayRectangle.width() * MIN_DIALOG_WIDHT));
        final LinearLayout ampmOptions = (LinearLayout) view
                .findViewById(R.id.ampmOptions);
        // The AM/PM options start hidden and are shown only when the stored format is 12-hour.
        ampmOptions.setVisibility(View.GONE);
        if (mSettings.getTimeFormat() == Settings.FMT_12) {
            ampmOptions.setVisibility(View.VISIBLE);
        }
        final CheckBox checkAmPm = (CheckBox) view
                .findViewById(R.id.checkAmPm);
        // The checked state is set before the listener is attached, so showing the dialog neither
        // writes back nor redraws.
        if (mSettings.shouldShowAmPm())
            checkAmPm.setChecked(true);
        else
            checkAmPm.setChecked(false);
        checkAmPm
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        mSettings.setShowAmPm(isChecked);
                        drawWidget();
                    }
                });

        final CheckBox checkLeadZero = (CheckBox) view
                .findViewById(R.id.checkLeadZero);
        if (mSettings.hasLeadingZero())
            checkLeadZero.setChecked(true);
        else
            checkLeadZero.setChecked(false);
        checkLeadZero
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        mSettings.setLeadingZero(isChecked);
                        drawWidget();
                    }
                });

        // 0 = system, 1 = 12h, 2 = 24h
        RadioGroup group = (RadioGroup) view.findViewById(R.id.timeFormat);
        // Only the radio that matches the stored format is checked; for a value outside the three
        // constants, none is.
        if (mSettings.getTimeFormat() == Settings.FMT_SYSTEM) {
            group.check(R.id.radio0);
        }
        if (mSettings.getTimeFormat() == Settings.FMT_12) {
            group.check(R.id.radio1);
        }
        if (mSettings.getTimeFormat() == Settings.FMT_24) {
            group.check(R.id.radio2);
        }
        // The listener is attached after the initial check, so it reacts only to user changes.
        group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio0) {
                    mSettings.setTimeFormat(Settings.FMT_SYSTEM);
                    ampmOptions.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio1) {
                    // Choosing 12-hour turns AM/PM on. Setting the checkbox then fires its own
                    // listener, which writes true again and redraws, so the preview is drawn
                    // twice.
                    mSettings.setTimeFormat(Settings.FMT_12);
                    ampmOptions.setVisibility(View.VISIBLE);
                    mSettings.setShowAmPm(true);
                    if (mSettings.shouldShowAmPm())
                        checkAmPm.setChecked(true);
                    else
                        checkAmPm.setChecked(false);
                } else if (checkedId == R.id.radio2) {
                    // 24-hour forces AM/PM off. The checkbox is hidden, so its state is left as it
                    // is.
                    mSettings.setTimeFormat(Settings.FMT_24);
                    mSettings.setShowAmPm(false);
                    ampmOptions.setVisibility(View.GONE);
                }
                drawWidget();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setTitle(R.string.time_format);
        builder.setPositiveButton(R.string.ok, dialogOkListener);
        mTimeFormatDialog = builder.create();
        mTimeFormatDialog.show();
        mTimeFormatDialog.setOnDismissListener(dialogsDismisListener);
    }

    /**
     * Lists the patterns of date_format, each rendered with today's date so the user picks by
     * example. A tap stores the raw pattern and redraws, and the dialog stays open until OK.
     */
    public void showDateFormatDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_format_dialog, null);
        view.setMinimumWidth((int) (mDialogDisplayRectangle.width() * MIN_DIALOG_WIDHT));
        // The same 80% factor is applied to the height here.
        view.setMinimumHeight((int) (mDialogDisplayRectangle.height() * MIN_DIALOG_WIDHT));
        final ListView list = (ListView) view.findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, date_format) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    String fmt = date_format[position];
                    // The default pattern is previewed in the device's local form. The key is
                    // country, underscore, language, e.g. country US and language en give "US_en";
                    // it is looked up in Config.FORMATS, with the default pattern as fallback.
                    // Only the preview changes: a tap still stores the default pattern.
                    if (fmt.equals(Config.DEFAULT_FORMAT)) {
                        Locale locale = Locale.getDefault();
                        if (locale != null) {
                            String lang = locale.getCountry() + "_"
                                    + locale.getLanguage();
                            String userformat = Config.FORMATS.get(lang);
                            if (userformat != null) {
                                fmt = userformat;
                            } else {
                                fmt = Config.DEFAULT_FORMAT;
                            }
                        }
                    }
                    // SimpleDateFormat uses the default locale, so month and weekday names follow
                    // the device language.
                    SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                    ((CheckedTextView) v)
                            .setText(sdf.format(new Date()).toString());
                    // The stored pattern is compared with the unmodified array entry, so the
                    // default row is checked even when its preview used a local form.
                    if (mSettings.getDateFormat() != null
                            && mSettings.getDateFormat().equals(date_format[position]))
                        list.setItemChecked(position, true);
                }
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                mSettings.setDateFormat(date_format[pos]);
                drawWidget();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.date_format);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, dialogOkListener);
        mDateFormatDialog = builder.create();
        mDateFormatDialog.show();
        mDateFormatDialog.setOnDismissListener(dialogsDismisListener);
    }

    /**
     * Lists every font in Config.FONTS_TYPES, each row showing the time in that typeface, loaded
     * through TypefaceCache from assets under fonts/. A tap stores the font name and redraws.
     */
    public void showFontTypeDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.font_type_dialog, null);
        view.setMinimumWidth((int) (mDialogDisplayRectangle.width() * MIN_DIALOG_WIDHT));
        view.setMinimumHeight((int) (mDialogDisplayRectangle.height() * MIN_DIALOG_WIDHT));
        final ListView list = (ListView) view.findViewById(R.id.list);
        // Captured once when the dialog opens, so every row shows that same time even if the list
        // is scrolled later.
        final Calendar mCalendar = Calendar.getInstance();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.sample_time_item,
                Config.FONTS_TYPES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    String name = Config.FONTS_TYPES[position];
                    Typeface typeface = TypefaceCache.get(getAssets(), "fonts/"
                            + name);

                    // kk is the 24-hour hour field of Android's DateFormat, e.g. 09:05 or 21:05.
                    // Formatting that output again leaves it unchanged because it holds no pattern
                    // letters.
                    CharSequence dateString = DateFormat.format("kk:mm",
                            mCalendar);
                    final CharSequence timeText = DateFormat.format(dateString.toString(),
                            mCalendar);

                    CheckedTextView tv = (CheckedTextView) v;
                    tv.setText(timeText);
                    tv.setTypeface(typeface);
                    // Marks as checked the row whose name equals the stored font.
                    if (name.equals(mSettings.getTimeFont())) {
                        list.setItemChecked(position, true);
                    }
                }
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                String fontName = Config.FONTS_TYPES[pos];
                mSettings.setTimeFont(fontName);
                drawWidget();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.change_font_type);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, dialogOkListener);
        mFontTypeDialog = builder.create();
        mFontTypeDialog.show();
        mFontTypeDialog.setOnDismissListener(dialogsDismisListener);
    }

    /**
     * Re-initialises every remembered page so summaries such as the font demo, date sample and
     * time format text show the values just chosen. This also reattaches the page listeners and
     * reloads the banners.
     */
    DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if (!mViewPages.isEmpty()) {
                Set<Integer> keys = mViewPages.keySet();
                for (int key : keys) {
                    View v = mViewPages.get(key);
                    initPagerControl(v);
                }
            }
        }
    };

    /**
     * Performs the same re-init as the OK listener when the dialog closes by back key, outside tap
     * or code. It also runs after OK, because OK closes the dialog.
     */
    DialogInterface.OnDismissListener dialogsDismisListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            if (!mViewPages.isEmpty()) {
                Set<Integer> keys = mViewPages.keySet();
                for (int key : keys) {
                    View v = mViewPages.get(key);
                    initPagerControl(v);
                }
            }
        }
    };

    /**
     * Long-press dialog for one city: the neutral button makes it the default and fetches its
     * weather, and the positive button removes it. A null view or empty text returns without
     * showing a dialog.
     */
    private void showClearWeatherCityDialog(final View v, final TextView tview) {
        if (tview == null)
            return;

        String tmpCity = tview.getText().toString();
        if (tmpCity == null || tmpCity.equals(""))
            return;

        final String city = new String(tmpCity);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(city)
                .setCancelable(true)
                .setNeutralButton(getString(R.string.default_city),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSettings.setDefaultWeatherCity(city);
                                updateCity(city);
                            }
                        })
                .setPositiveButton(R.string.clear,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSettings.removeFromWeatherCity(city);
                                List<String> cityList = mSettings
                                        .getWeatherCityList();
                                // Removing the last city turns off the city display, blanks both
                                // temperatures, stores an empty weather record under the removed
                                // city's name, and unchecks the page's checkbox if it exists.
                                if (cityList == null || cityList.isEmpty()) {
                                    mSettings.setShowCity(false);
                                    mSettings.setTempC("");
                                    mSettings.setLastWeatherJsonData(city, "");
                                    mSettings.setTempF("");
                                    if (checkShowCity != null) {
                                        checkShowCity.setChecked(false);
                                    }
                                    if (checkShowCity != null)
                                        checkShowCity.setChecked(false);
                                }
                                // The list is rebuilt from the weather page root that
                                // populateCityList remembered. If a default city remains, it then
                                // gets fresh weather.
                                populateCityList(mWeatherRootView);
                                String def_city = mSettings
                                        .getDefaultWeatherCity();
                                if (def_city != null && !def_city.equals("")) {
                                    updateCity(def_city);
                                }
                                drawWidget();
                                // Update the widgets
                                Utils.sendWidgetsUpdate(mContext);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the city rows from Settings.getWeatherCityList inside the page's
     * weather_city_layout. It returns early if the view lacks that layout; with a null or empty
     * list the layout is left cleared.
     */
    private void populateCityList(final View v) {
        if (v == null)
            return;
        weather_city_layout = (LinearLayout) v
                .findViewById(R.id.weather_city_layout);
        if (weather_city_layout == null)
            return;
        // Remembered so that dialogs and city selection can rebuild the list later without a page
        // view at hand. It is set only when the view really holds the city layout.
        mWeatherRootView = v;
        weather_city_layout.removeAllViews();

        // now grab values from the list
        String defaultCity = mSettings.getDefaultWeatherCity();
        List<String> cityList = mSettings.getWeatherCityList();
        if (cityList == null || cityList.isEmpty()) {
            // no data, leave now.
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (final String city : cityList) {
            final TextView city_tv = (TextView) inflater.inflate(
                    R.layout.weather_city_view, null, false);
            final View separator = inflater.inflate(R.layout.weather_city_sep,
                    null, false);
            if (defaultCity != null && defaultCity.equals(city)) {
                city_tv.setText(city);
            } else {
                city_tv.setText(city);
            }
            // Long-press opens the clear/default dialog; returning false leaves the event
            // unconsumed.
            city_tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showClearWeatherCityDialog(v, city_tv);
                    return false;
                }
            });
            weather_city_layout.addView(city_tv);
            // A separator goes between rows but not after the last one. indexOf finds the first
            // match, so with a repeated name such as [A, B, A] the final A also gets a separator.
            if (cityList.indexOf(city) < cityList.size() - 1)
                weather_city_layout.addView(separator);
        }
        mWeatherRootView.invalidate();
    }

    View mWeatherRootView = null;

    /**
     * Runs for every page. It refreshes weather from local data and rebuilds the city list; on the
     * page with the add-city button it also wires the city, temperature-format, temperature-size
     * and temperature-position controls. Pages without that button stop after the list step.
     */
    private void initWeatherPageControls(final View v) {
        Settings.getInstance(this).updateWeatherFromLocal();
        populateCityList(v);

        final ImageView addCityButton = (ImageView) v.findViewById(R.id.addCity);
        if(addCityButton == null){
            return;
        }
        if (addCityButton != null) {
            addCityButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCitySelectionDialog(v);
                }
            });
        }

        // The field is updated only when this page has the checkbox, so other pages keep the
        // weather page's instance.
        if (v.findViewById(R.id.checkShowCity) != null) {
            checkShowCity = (CheckBox) v.findViewById(R.id.checkShowCity);
        }

        if (checkShowCity != null) {
            checkShowCity.setChecked(mSettings.shouldShowCity());
        }
        // The Celsius or Fahrenheit radio reflects the stored flag before the listener is
        // attached; a change stores the flag and redraws.
        RadioGroup group = (RadioGroup) v.findViewById(R.id.temperatureFormat);
        if (group != null) {
            if(mSettings.isTempFormatCelsius()){
                group.check(R.id.radioWFC);
            } else {
                group.check(R.id.radioWFF);
            }
            group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.radioWFC) {
                         mSettings.setTempFormatCelsius(true);
                    }
                    if (checkedId == R.id.radioWFF) {
                        mSettings.setTempFormatCelsius(false);
                    }
                    drawWidget();
                }
            });
        }
        group = (RadioGroup) v.findViewById(R.id.tempFontSize);
        if (group != null) {
            // Sizes are compared as floats against the four constants; a stored value equal to
            // none of them leaves no radio checked.
            float fsize = mSettings.getTempFontSize();
            if (fsize == Settings.TEMP_FNT_SIZE_1)
                group.check(R.id.radio30);
            else if (fsize == Settings.TEMP_FNT_SIZE_2)
                group.check(R.id.radio31);
            else if (fsize == Settings.TEMP_FNT_SIZE_3)
                group.check(R.id.radio32);
            else if (fsize == Settings.TEMP_FNT_SIZE_4)
                group.check(R.id.radio33);
            group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (checkedId == R.id.radio30) {
                         mSettings.setTempFontSize(Settings.TEMP_FNT_SIZE_1);
                    }
                    if (checkedId == R.id.radio31) {
                         mSettings.setTempFontSize(Settings.TEMP_FNT_SIZE_2);
                    }
                    if (checkedId == R.id.radio32) {
                         mSettings.setTempFontSize(Settings.TEMP_FNT_SIZE_3);
                    }
                    if (checkedId == R.id.radio33) {
                         mSettings.setTempFontSize(Settings.TEMP_FNT_SIZE_4);
                    }

                    drawWidget();
                }
            });
        }

        ImageButton button = (ImageButton) v
                .findViewById(R.id.buttonVLeft);
        // buttonVLeft lowers TempPosY by increment with a floor of 0 (e.g. 2 becomes 0);
        // buttonVRight raises it with no upper limit.
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int pos = mSettings.getTempPosY() - increment;
                    pos = pos < 0 ? 0 : pos;
                     mSettings.setTempPosY(pos);
                    drawWidgetPos();
                }
            });
        }

        button = (ImageButton) v.findViewById(R.id.buttonVRight);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int pos = mSettings.getTempPosY() + increment;
                    mSettings.isLargeLayout();
                     mSettings.setTempPosY(pos);
                    drawWidgetPos();
                }
            });
        }
        // Horizontal pair: buttonHLeft lowers TempPosX by increment with a floor of 0, and
        // buttonHRight raises it with no limit.
        button = (ImageButton) v
                .findViewById(R.id.buttonHLeft);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int pos = mSettings.getTempPosX() - increment;
                    pos = pos < 0 ? 0 : pos;
                     mSettings.setTempPosX(pos);
                    drawWidgetPos();
                }
            });
        }

        // Looked up without a null check. Only pages that hold addCity reach this line, so that
        // layout must also contain buttonHRight.
        button = (ImageButton) v.findViewById(R.id.buttonHRight);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int pos = mSettings.getTempPosX() + increment;
                 mSettings.setTempPosX(pos);
                drawWidgetPos();
            }
        });
    }
    
    /**
     * Stores X on every progress step but redraws only when the drag ends, giving one redraw per
     * drag.
     */
    private SeekBar.OnSeekBarChangeListener mTempXPositionChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mSettings.setTempPosX(progress);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            drawWidget();
        }
    };
    
    /**
     * Unlike the X listener, this one redraws on every progress step.
     */
    private SeekBar.OnSeekBarChangeListener mTempYPositionChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            mSettings.setTempPosY(progress);
            drawWidget();
        }
    };

    /**
     * Stores the alpha on every step and reloads only the background; the preview bitmap is not
     * rebuilt through the handler here.
     */
    private SeekBar.OnSeekBarChangeListener mAlphaChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            mSettings.setAlpha(progress);
            loadBackground();
        }
    };

    /**
     * Widget id that widgetSetup uses for the update and the activity result.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Fetches weather for the city on a background thread through Manager, then redraws the
     * preview and broadcasts a widget update on the UI thread.
     */
    private void updateCity(final String city) {
        new AsyncTask<Void, Void, Void>() {
            LinkedTreeMap<?, ?> local_weather = null;

            @Override
            protected Void doInBackground(Void... params) {
                mManager.searchCityWeatherAsset(city);
                return null;
            }

            @Override
            protected void onPostExecute(Void results) {
                drawWidget();
                // Now Trigger a quick update
                Utils.sendWidgetsUpdate(mContext);
                super.onPostExecute(results);
            }
        }.execute();
    }

    /**
     * Searches for cities matching the typed text off the UI thread and turns the response into a
     * map from city name to code. A null or empty result shows nothing. Otherwise a list dialog
     * offers the names in the map's iteration order, and the chosen name's code goes to mListener.
     */
    private void grabWeatherCity(final String entry) {
        new AsyncTask<Void, Void, Void>() {
            Map<String, String> mCityList = null;

            @Override
            protected Void doInBackground(Void... params) {
                LinkedTreeMap<?, ?> response = mManager.searchCity(entry);
                mCityList = Utils.parseWeatherCityRequest(response);
                return null;
            }

            @Override
            protected void onPostExecute(Void results) {
                if (mCityList == null || mCityList.isEmpty()) {
                    // Do nothing ok for now.
                } else {
                    ArrayList<String> items = new ArrayList<String>();
                    items.addAll(mCityList.keySet());
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mContext);
                    builder.setTitle(R.string.choose_city);
                    final CharSequence[] cityNames = items
                            .toArray(new CharSequence[items.size()]);
                    builder.setItems(cityNames,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // which is the tapped index into cityNames. That array was
                                    // built from the same keySet, so the lookup finds the matching
                                    // code.
                                    String selection = (String) cityNames[which];
                                    String code = mCityList.get(selection);
                                    mListener.onCitiySelected(selection, code);
                                }
                            });
                    builder.create().show();
                }
                super.onPostExecute(results);
            }
        }.execute();
    }

    /**
     * Receives a city name and code; it is also handed to CityAdapter. It sets the text, closes
     * the city dialog and, when both strings are non-empty, adds the city, rebuilds the list and
     * fetches its weather. It needs openCitySelectionDialog to have set mCitydialog and
     * autoCompleteTextView.
     */
    WeaterCityInterface mListener = new WeaterCityInterface() {
        @Override
        public void onCitiySelected(String city, String code) {
            autoCompleteTextView.setText(city);
            mCitydialog.dismiss();
            if (!city.equals("") && !code.equals("")) {
                mSettings.addWeatherCity(city);
                List<String> city_list = mSettings.getWeatherCityList();
                // When the stored list is non-empty after the add, the new city becomes the
                // default.
                if (city_list != null && !city_list.isEmpty())
                    mSettings.setDefaultWeatherCity(city);
                populateCityList(mWeatherRootView);
                updateCity(city);
            }
        }
    };

    /**
     * Shows a full-screen dialog without a title, holding an autocomplete city field backed by a
     * new CityAdapter that is given mListener.
     */
    @SuppressWarnings("deprecation")
    private void openCitySelectionDialog(final View v) {
        mCityAdapter = new CityAdapter(this, mListener);
        mCitydialog = new Dialog(this, android.R.style.Theme_Light);
        mCitydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCitydialog.setContentView(R.layout.city_selection);
        autoCompleteTextView = (ClearableAutoCompleteTextView) mCitydialog
                .findViewById(R.id.autoCompleteTextViewCity);
        autoCompleteTextView.setAdapter(mCityAdapter);
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    String s = v.getText().toString();
                    // Only the Done action with more than three characters starts a search, e.g.
                    // "Rome" searches and "Ulm" does not. Returning false keeps the default
                    // handling of the action.
                    if (!s.equals("") && s.length() > 3) {
                        grabWeatherCity(s);  
                    }
                }
                return false;
            }
        });
        mCitydialog.show();
        // Sized after show to fill the screen in both directions.
        mCitydialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * Binds a page's controls to the stored settings. It is called when a page is instantiated and
     * again for every remembered page when a dialog closes. Each lookup is null-checked because a
     * layout holds only some controls, and values are set before listeners are attached so that
     * binding does not write back.
     */
    public void initPagerControl(final View v) {
        loadBanner(v);
        initWeatherPageControls(v);
        
        // Init all listeners now
        CheckBox checkShowDate = (CheckBox) v.findViewById(R.id.checkShowDate);
        // Only the checked state is set here; the onClick switch maps these ids to the toggle
        // methods that store changes.
        if (checkShowDate != null) {
            checkShowDate.setChecked(mSettings.shouldShowDate());
        }

        CheckBox shadow = (CheckBox) v.findViewById(R.id.checkShadowEffect);
        if (shadow != null)
            shadow.setChecked(mSettings.hasShadow());

        CheckBox border = (CheckBox) v.findViewById(R.id.checkWithBorder);
        if (border != null)
            border.setChecked(mSettings.hasBorder());

        EditText diaShowSpeed = (EditText) v.findViewById(R.id.diaShowSpeed);
        if (diaShowSpeed != null) {
            diaShowSpeed.setText("" + mSettings.getSlideshowSpeed());
            // Kept so saveInputs can store what the user typed; the last initialised page that has
            // the field wins.
            mDiaShowSpeed = diaShowSpeed;
        }

        CheckBox checkShowEmpty = (CheckBox) v.findViewById(R.id.checkShowEmpty);
        if (checkShowEmpty != null) {
            checkShowEmpty.setChecked(mSettings.shouldShowEmpty());
        }

        CheckBox checkShowBatteryLevel = (CheckBox) v
                .findViewById(R.id.checkShowBatteryLevel);
        if (checkShowBatteryLevel != null) {
            checkShowBatteryLevel
                    .setChecked(mSettings.shouldShowBatteryLevel());
        }

        CheckBox checkRunActionOnClick = (CheckBox) v
                .findViewById(R.id.checkRunActionOnClick);
        if (checkRunActionOnClick != null) {
            checkRunActionOnClick.setChecked(mSettings.shouldRunActionOnclick());
        }

        CheckBox checkAlarmOnClick = (CheckBox) v
                .findViewById(R.id.checkAlarmOnClick);
        if (checkAlarmOnClick != null) {
            checkAlarmOnClick.setChecked(mSettings.shouldRunAlarmOnclick());
        }

        CheckBox checkApplyToAll = (CheckBox) v
                .findViewById(R.id.checkApplyToAll);
        if (checkApplyToAll != null) {
            checkApplyToAll.setChecked(mSettings.shouldApplyFontToAll());
        }

        TextView version = (TextView) v.findViewById(R.id.app_version);
        if (version != null) {
            // Renders the app name followed by a bold "Ver." and the release version, via
            // Html.fromHtml.
            version.setText(Html.fromHtml(getString(R.string.app_name)
                    + "<b> Ver." + Utils.getReleaseVersion(mContext) + "</b>"));
        }

        TextView fontDemo = (TextView) v.findViewById(R.id.fontDemo);
        if (fontDemo != null) {
            // Shows the current time in the stored font, rendered the same way the font dialog
            // renders each row.
            Calendar mCalendar = Calendar.getInstance();
            final String name = mSettings.getTimeFont();
            Typeface typeface = TypefaceCache.get(this.getAssets(), "fonts/"
                    + name);

            CharSequence dateString = DateFormat.format("kk:mm", mCalendar);
            fontDemo.setText(DateFormat.format(dateString.toString(),
                    mCalendar));
            fontDemo.setTypeface(typeface);
        }

        TextView runAppName = (TextView) v.findViewById(R.id.runAppName);
        if (runAppName != null) {
            // Shows the "nothing" string until a package name is stored, then the label saved by
            // the launch-app dialog.
            String app = getString(R.string.nothing);
            if (mSettings.getRunPackageName() != null) {
                app = mSettings.getRunClassName();
            }
            runAppName.setText(app);
        }

        TextView timeFormatDemo = (TextView) v
                .findViewById(R.id.timeFormatDemo);
        if (timeFormatDemo != null) {
            if (mSettings.getTimeFormat() == Settings.FMT_12) {
                timeFormatDemo.setText(R.string.time_format_12);
            }
            if (mSettings.getTimeFormat() == Settings.FMT_24) {
                timeFormatDemo.setText(R.string.time_format_24);
            }
            if (mSettings.getTimeFormat() == Settings.FMT_SYSTEM) {
                timeFormatDemo.setText(R.string.time_format_system);
            }
        }

        TextView dateFormatDemo = (TextView) v
                .findViewById(R.id.dateFormatDemo);
        if (dateFormatDemo != null) {
            Calendar mCalendar = Calendar.getInstance();
            // Android's DateFormat renders the stored pattern with the current time.
            CharSequence dateString = DateFormat.format(mSettings.getDateFormat(),
                    mCalendar);
            dateFormatDemo.setText(dateString);
        }

        RadioGroup group = (RadioGroup) v.findViewById(R.id.timeFontSize);
        if (group != null) {
            // The four time-font sizes map to radios 0 to 3 by float equality; an unmatched value
            // leaves none checked.
            float fsize = mSettings.getTimeFontSize();
            if (fsize == Settings.FNT_SIZE_1)
                group.check(R.id.radio0);
            else if (fsize == Settings.FNT_SIZE_2)
                group.check(R.id.radio1);
            else if (fsize == Settings.FNT_SIZE_3)
                group.check(R.id.radio2);
            else if (fsize == Settings.FNT_SIZE_4)
                group.check(R.id.radio3);
            group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (checkedId == R.id.radio0) {
                        mSettings.setTimeFontSize(Settings.FNT_SIZE_1);
                    }
                    if (checkedId == R.id.radio1) {
                        mSettings.setTimeFontSize(Settings.FNT_SIZE_2);
                    }
                    if (checkedId == R.id.radio2) {
                        mSettings.setTimeFontSize(Settings.FNT_SIZE_3);
                    }
                    if (checkedId == R.id.radio3) {
                        mSettings.setTimeFontSize(Settings.FNT_SIZE_4);
                    }

                    drawWidget();
                }
            });
        }
        // The date font uses the same scheme with radios 20 to 23.
        group = (RadioGroup) v.findViewById(R.id.dateFontSize);
        if (group != null) {
            float fsize = mSettings.getDateFontSize();
            if (fsize == Settings.DATE_FNT_SIZE_1)
                group.check(R.id.radio20);
            else if (fsize == Settings.DATE_FNT_SIZE_2)
                group.check(R.id.radio21);
            else if (fsize == Settings.DATE_FNT_SIZE_3)
                group.check(R.id.radio22);
            else if (fsize == Settings.DATE_FNT_SIZE_4)
                group.check(R.id.radio23);
            group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (checkedId == R.id.radio20) {
                        mSettings.setDateFontSize(Settings.DATE_FNT_SIZE_1);
                    }
                    if (checkedId == R.id.radio21) {
                        mSettings.setDateFontSize(Settings.DATE_FNT_SIZE_2);
                    }
                    if (checkedId == R.id.radio22) {
                        mSettings.setDateFontSize(Settings.DATE_FNT_SIZE_3);
                    }
                    if (checkedId == R.id.radio23) {
                        mSettings.setDateFontSize(Settings.DATE_FNT_SIZE_4);
                    }
                    drawWidget();
                }
            });
        }

        // Horizontal text moves go through moveTextPosLeft and moveTextPosRight, which clamp to 0
        // and 620.
        ImageButton button = (ImageButton) v
                .findViewById(R.id.buttonVTextLeft);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    moveTextPosLeft(v);
                }
            });
        }
        button = (ImageButton) v
                .findViewById(R.id.buttonVTextRight);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    moveTextPosRight(v);
                }
            });
        }
        button = (ImageButton) v.findViewById(R.id.buttonVTextUp);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Moving the text up also moves the temperature by the same step. The text is
                    // floored at 0 while the temperature always changes by the full step, e.g.
                    // text 2 and temperature 1 become 0 and -3.
                    int posy = mSettings.getTextPosY() - increment;
                    posy = posy < 0 ? 0 : posy;
                     mSettings.setTextPosY(posy);
                     mSettings.setTempPosY(mSettings.getTempPosY() - increment);
                    drawWidgetPos();
                }
            });
        }
        button = (ImageButton) v
                .findViewById(R.id.buttonVTextDown);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int posy = mSettings.getTextPosY() + increment;
                    // Moving down caps the text at 440 on the large layout and 370 otherwise, e.g.
                    // 368 + 4 = 372 is stored as 370 on the normal layout. The temperature still
                    // moves by the full step.
                    final int MAX = mSettings.isLargeLayout() ? 440 : 370;
                    if (posy > MAX)
                        posy = MAX;
                     mSettings.setTextPosY(posy);
                     mSettings.setTempPosY(mSettings.getTempPosY() + increment);
                    drawWidgetPos();
                }
            });
        }

        // alpha for time
        SeekBar sliderAlpha = (SeekBar) v.findViewById(R.id.sliderAlpha);
        if (sliderAlpha != null) {
            // The range 0..255 matches the clamps of the alpha buttons. The progress is set before
            // the listener is attached, so binding neither stores nor redraws.
            sliderAlpha.setMax(255);
            sliderAlpha.setProgress(mSettings.getAlpha());
            sliderAlpha.setOnSeekBarChangeListener(mAlphaChangeListener);
        }

        button = (ImageButton) v
                .findViewById(R.id.buttonAlphaRight);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The alpha buttons step by alph_increment within 0..255. They do not move the
                    // slider, which catches up on the next page init.
                    int alpha = mSettings.getAlpha();
                    alpha += alph_increment;
                    alpha = (alpha > 255) ? 255 : alpha;
                     mSettings.setAlpha(alpha);
                    drawWidget();
                }
            });
        }
        button = (ImageButton) v
                .findViewById(R.id.buttonAlphaLeft);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int alpha = mSettings.getAlpha();
                    alpha -= alph_increment;
                    alpha = (alpha < 0) ? 0 : alpha;
                     mSettings.setAlpha(alpha);
                    drawWidget();
                }
            });
        }

        button = (ImageButton) v.findViewById(R.id.buttonBGAlphaLeft);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Background alpha uses the same step and limits as the time alpha, e.g. 10 -
                    // 20 gives 0.
                    int alpha = mSettings.getBGAlpha();
                    alpha -= alph_increment;
                    alpha = (alpha < 0) ? 0 : alpha;
                     mSettings.setBGAlpha(alpha);
                    drawWidget();
                }
            });
        }
        button = (ImageButton) v.findViewById(R.id.buttonBGAlphaRight);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int alpha = mSettings.getBGAlpha() + alph_increment;
                    alpha = (alpha > 255) ? 255 : alpha;
                     mSettings.setBGAlpha(alpha);
                    drawWidget();
                }
            });
        }
        
        // Single-choice filter spinner. Names come from Utils.getFiltersName and the start
        // position from Utils.getFilterIndex; -1 leaves the spinner on its default first item.
        mFilterSpinner = (Spinner) v.findViewById(R.id.filtersSpinner);
        mFiltersName = Utils.getFiltersName(this);
        if (mFilterSpinner != null && mFiltersName != null) {
            ArrayAdapter<String> filterAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFiltersName);
            int index = Utils.getFilterIndex(this);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilterSpinner.setAdapter(filterAdapter);
            if(index != -1)
                mFilterSpinner.setSelection(index);
            // Reset before the listener is attached, so the spinner's first selection report is
            // skipped, including on re-inits after dialogs.
            mFilterSpinnerInitial = true;
            mFilterSpinner.setOnItemSelectedListener(mFiltersItemLister);
        }

        // Multi-choice filter listener that joins the names of the checked items with commas in
        // list order, e.g. flags [true, false, true] over names [A, B, C] store "A,C". With
        // nothing checked it stores an empty string. It redraws afterwards.
        MultiSpinner.MultiSpinnerListener listener = new MultiSpinner.MultiSpinnerListener() {
            public void onItemsSelected(boolean[] selected) {
                StringBuffer sb = new StringBuffer();
                List<String> selectedFilters = new ArrayList<String>();
                for(int i=0; i<selected.length; ++i){
                    if(selected[i] == true){
                        selectedFilters.add(mFiltersName[i]);
                        if(sb.length() == 0){
                            sb.append(mFiltersName[i]);
                        } else {
                            sb.append("," + mFiltersName[i]);
                        }
                    }
                }
                mSettings.setFilterName(sb.toString());
                drawWidget();
            }
        };
        mMultiSpinner = (MultiSpinner) v.findViewById(R.id.filters_multi_spinner);
        if(mMultiSpinner != null){
            List<String> deflist = new ArrayList<String>();
            List<String> namelist = 
                Arrays.asList(mFiltersName);
            List<String> selectedlist = deflist;
            // The stored list is split on commas to pre-check items; a null setting pre-checks
            // nothing. A single spinner choice stores one name, which splits into a one-item list.
            String s_name = mSettings.getFilterName();
            if(s_name != null){
                selectedlist = Arrays.asList(s_name.split(","));
            }
            mMultiSpinner.setItems(namelist, selectedlist, mSettings.getFilterName(), listener);
        }
    }
    
    private Spinner mFilterSpinner = null;
    /**
     * True until the spinner's first selection callback after each bind.
     */
    private boolean mFilterSpinnerInitial = true;
    AdapterView.OnItemSelectedListener mFiltersItemLister = new AdapterView.OnItemSelectedListener(){
        // A Spinner reports its initial selection once it is laid out, so this runs on page
        // creation too. That report, and a report of the stored filter's own name, are skipped;
        // any other choice stores its single name, replacing a comma-joined list from the multi
        // spinner, and redraws.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            String curr = mFiltersName[position];
            boolean initial = mFilterSpinnerInitial;
            mFilterSpinnerInitial = false;
            if (initial || curr.equals(mSettings.getFilterName()))
                return;
            mSettings.setFilterName(curr);
            drawWidget();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }};
    
    private String[] mFiltersName = null;
    private MultiSpinner mMultiSpinner = null;
    
    /**
     * Moves the text right by increment, capped at 620, e.g. 618 + 4 = 622 is stored as 620. The
     * view argument is not read.
     */
    private void moveTextPosRight(View v) {
        int pos = mSettings.getTextPosX() + increment;
        pos = pos > 620 ? 620 : pos;
         mSettings.setTextPosX(pos);
        drawWidgetPos();
    }

    /**
     * Moves the text left by increment, with a floor of 0.
     */
    private void moveTextPosLeft(View v) {
        int pos = mSettings.getTextPosX() - increment;
        pos = pos < 0 ? 0 : pos;
         mSettings.setTextPosX(pos);
        drawWidgetPos();
    }

    public static class ViewHolder {
        TextView tv;
    }

    /**
     * Dispatches clicks by view id, ignoring unknown ids. For checkboxes, the toggle methods read
     * isChecked, which already holds the new state because a CompoundButton toggles itself before
     * notifying its click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.checkShadowEffect:
            toggleShadowEffect((CheckBox) v);
            break;
        case R.id.buttonReset:
            resetSettings();
            break;
        // Applies the settings: broadcast, EventBus messages, widget update and result, then
        // closes.
        case R.id.finish:
            sendShutdownMsg();
            break;
        case R.id.checkShowBatteryLevel:
            toggleBattery((CheckBox) v);
            break;
        case R.id.checkShowDate:
            toggleDate((CheckBox) v);
            break;
        case R.id.checkShowCity:
            toggleCity((CheckBox) v);
            break;
        case R.id.checkShowEmpty:
            toggleEmpty((CheckBox) v);
            break;
        case R.id.checkRunActionOnClick:
            toggleRunActionOnClick((CheckBox) v);
            break;
        case R.id.checkAlarmOnClick:
            toggleRunAlarmOnClick((CheckBox) v);
            break;
        case R.id.checkWithBorder:
            toggleWithBorder((CheckBox) v);
            break;
        /** Open apps dialog */
        case R.id.setApplicationOnClick:
            showLaunchApplicationDialog();
            break;
        /** Open date format dialog */
        case R.id.setDateFormat:
            showDateFormatDialog();
            break;
        /** Open font type dialog */
        case R.id.setFontType:
            showFontTypeDialog();
            break;
        /** Change time format */
        case R.id.setTimeFormat:
            showTimeFormatDialog();
            break;
        /** Check apply font to all views */
        case R.id.checkApplyToAll:
            toggleApplyFontToAll((CheckBox) v);
            break;
        /** Show help page */
        case R.id.showHelp:
            launchHelpPage();
            break;
        default:
            break;
        }
    }

    /**
     * CLEAR_TOP reuses a HelpActivity already in the task and closes any activities above it.
     */
    private void launchHelpPage() {
        Intent i = new Intent(getBaseContext(), HelpActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    
    /**
     * Resets all settings, then runs sendShutdownMsg, which finishes, and restartActivity, which
     * opens CategoryConfigure; as a result widgetSetup and finish both run twice.
     */
    private void resetSettings() {
        mSettings.resetSetting();
        sendShutdownMsg();
        restartActivity();
    }
    
 // setup up widget by method call.
    public void widgetSetup() {
        Log.d(TAG, "## widgetSetup");
        // get widget id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Replaces the id read from the extras, so both the widget update and the result use the
        // last widget id stored in Settings.
        appWidgetId = mSettings.getLastAppWidgetId();
        // initiate widget update request
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        // Builds the widget's RemoteViews from the current settings and pushes them to that widget
        // id immediately.
        RemoteViews remoteView = WidgetUpdateService
                .createWidgetRemoteView(SettingsActivity.this);
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        // update widget
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        // Returns RESULT_OK with the widget id in the result intent.
        setResult(RESULT_OK, resultValue);
    }
    /**
     * Replaces this activity with CategoryConfigure without animation: zero transitions are
     * requested before and after finish, and the new intent carries FLAG_ACTIVITY_NO_ANIMATION.
     * The widget is updated and the result set before finishing.
     */
    public void restartActivity() {
        Intent config = new Intent(this, CategoryConfigure.class);
        final int enter_anim = 0;
        final int exit_anim = 0;
        overridePendingTransition(enter_anim, exit_anim);
        config.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        widgetSetup();
        finish();
        overridePendingTransition(enter_anim, exit_anim);
        startActivity(config);
    }
    
 // send broadcasting
    private void sendShutdownMsg() {
        // send broadcast to update
        Utils.sendWidgetsUpdate(mContext);
        
        // After the widget broadcast, ids 200 and then 100 are posted, each also placed in its
        // bundle under "MSG_ID"; both go out before the activity finishes.
        final Bundle showWidgetData = new Bundle();
        showWidgetData.putInt("MSG_ID", 200);
        postEvent(200, showWidgetData);

        final Bundle shutdownData = new Bundle();
        shutdownData.putInt("MSG_ID", 100);
        postEvent(100, shutdownData);

        widgetSetup();
        finish();
    }
    
    /**
     * Each toggle method copies the checkbox state into its setting and redraws the whole preview,
     * background included.
     */
    public void toggleGrayScaleEffect(CheckBox v) {
        mSettings.setGrayScaleEffect(v.isChecked());
        drawWidget();
    }

    public void toggleVintage1Effect(CheckBox v) {
        mSettings.setVintage1Effect(v.isChecked());
        drawWidget();
    }

    public void toggleVintage2Effect(CheckBox v) {
        mSettings.setVintage2Effect(v.isChecked());
        drawWidget();
    }

    public void toggleApplyFontToAll(CheckBox v) {
        mSettings.setApplyFontToAll(v.isChecked());
        drawWidget();
    }

    public void toggleShadowEffect(CheckBox v) {
        mSettings.setShadow(v.isChecked());
        drawWidget();
    }

    public void toggleWithBorder(CheckBox v) {
        mSettings.setBorder(v.isChecked());
        drawWidget();
    }

    public void toggleGlossyEffect(CheckBox v) {
        mSettings.setGlossyEffect(v.isChecked());
        drawWidget();
    }

    public void toggleRunActionOnClick(CheckBox v) {
        mSettings.setRunActionOnclick(v.isChecked());
        drawWidget();
    }

    public void toggleRunAlarmOnClick(CheckBox v) {
        mSettings.setRunAlarmOnclick(v.isChecked());
        drawWidget();
    }

    public void toggleEmpty(CheckBox v) {
        mSettings.setShowEmpty(v.isChecked());
        drawWidget();
    }

    public void toggleBattery(CheckBox v) {
        mSettings.setShowBatteryLevel(v.isChecked());
        drawWidget();
    }

    public void toggleDate(CheckBox v) {
        mSettings.setShowDate(v.isChecked());
        drawWidget();
    }

    /**
     * The city display can be enabled only when a weather city is stored; with a null or empty
     * city the box is forced back off and the setting is left untouched.
     */
    public void toggleCity(CheckBox v) {
        if (mSettings.getWeatherCity() != null
                && !mSettings.getWeatherCity().equals("")) {
            mSettings.setShowCity(v.isChecked());
            drawWidget();
        } else {
            v.setChecked(false);
        }
    }

    /**
     * Flips a CheckedTextView's checked state.
     */
    public void toggle(CheckedTextView v) {
        if (v.isChecked()) {
            v.setChecked(false);
        } else {
            v.setChecked(true);
        }
    }

    /**
     * Keeps only apps that have a launch intent, in input order; an app whose lookup throws is
     * logged and left out. It runs on the background thread of the launch-app dialog.
     */
    private List<ApplicationInfo> checkForLaunchIntent(
            List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager
                        .getLaunchIntentForPackage(info.packageName)) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }

    /**
     * Maps the four AdRequest error codes to readable text; any other code gives an empty string.
     */
    private String getErrorReason(int reason) {
        String reasonLocal;
        switch (reason) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            reasonLocal = "Internal error";
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            reasonLocal = "Invalid request";
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            reasonLocal = "Network Error";
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            reasonLocal = "No fill";
            break;
        default:
            reasonLocal = "";
            break;
        }
        return reasonLocal;
    }
    
    /**
     * Pager adapter over page_titles_res and page_views. It uses the older View-based callbacks,
     * hence the deprecation suppression.
     */
    @SuppressWarnings("deprecation")
    private class MyAdapter extends PagerAdapter {
        Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return page_titles_res.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches its key object by
            // equality.
            return view.equals(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from page_titles_res and are localised through resources.
            return context.getString(page_titles_res[position]);
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            /**
             * Inflate the page, remember it and init its controls.
             */
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh view is inflated on every instantiation, so page state lives in Settings,
            // not in the views.
            View v = inflater.inflate(page_views[position], null, false);
            // The first view inflated for a position is remembered until the pager detaches it;
            // a page inflated again then replaces it, so the OK and dismiss listeners re-init the
            // page that is shown.
            if (!mViewPages.containsKey(position) || mViewPages.get(position).getParent() == null) {
                mViewPages.put(position, v);
            }
            ((ViewPager) collection).addView(v, 0);
            // Each new page is bound to the current settings immediately, including its banner and
            // weather controls.
            initPagerControl(v);
            return v;
        }

        /**
         * Detaches the page. Its entry in mViewPages stays until a later instantiation of that
         * position replaces it.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returns null, so the pager keeps no adapter state; restoreState ignores whatever it is
         * given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
