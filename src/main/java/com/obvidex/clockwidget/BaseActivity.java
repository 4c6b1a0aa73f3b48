/*
 * Serves as the shared base for the widget configuration screens. It inflates a normal or large
 * preview, wires the photo, camera, share, slideshow, expand and continue buttons, and returns the
 * configured widget to the widget host. Photos from the gallery picker or the camera are queued in
 * mPhotosList and cropped one at a time to the preview's aspect ratio. Each crop result saves a
 * bitmap and its background slot before the next queued photo goes to the cropper. Sharing uploads
 * the settings and background on a background task and opens a share sheet with the returned link.
 * EventBus events and handler messages are passed on to subclass hooks, and the finish override
 * runs widgetSetup so a result is set before the screen closes.
 */
package com.obvidex.clockwidget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AnalogClock;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Messages;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.net.RemoteAgent;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.services.WidgetWorker;
import com.obvidex.clockwidget.utils.ImageHandler;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.TypefaceCache;
import com.obvidex.clockwidget.utils.Utils;
import com.desmond.squarecamera.CameraActivity;
import com.droid4you.util.cropimage.CropImage;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses must supply getHandler and may override handleMessage and loadBackground. They call
 * initControlls only after their content view is set, because it looks up R.id.mainLayout and the
 * preview stubs with findViewById.
 */
public abstract class BaseActivity extends Activity {

    static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Local copy of the settings' large-layout flag. It is read in onCreate and read again after
     * the expand button changes the update action. It chooses which preview stub is inflated and
     * which crop aspect ratio is used.
     */
    boolean isLarge = false;
    protected LinearLayout mainView = null;
    protected Settings mSettings = null;
    ViewStub mPreviewStub;
    ViewStub mPreviewStubLarge;
    /**
     * Points at whichever preview is current. The two fields below keep each inflated view,
     * because a ViewStub can be inflated only once and a layout switch must reuse the view it
     * already produced.
     */
    View inflatedPreview;
    View inflatedPreviewLarge;
    View inflatedPreviewNormal;
    protected View mConfig_fl;
    /**
     * Passed as the "code" extra to the MyWidgets and MySlide screens. It stays null unless a
     * subclass assigns it.
     */
    protected String currentCode = null;

    protected ImageButton mFromCameraButton;
    protected ImageButton mFromLocalButton;
    protected ImageButton mShareButton;
    protected ImageButton mSlideButton;
    protected ImageButton mExpandButton;
    protected ImageButton mContinueButton;
    protected ImageButton mMyWidgetsButton;


    protected ImageLoader mImageLoader = null;
    /**
     * Full ordered copy of the current selection. A photo's position in it becomes its background
     * slot index when the crop is saved. Opening the picker or the camera clears it.
     */
    protected List<String> mPhotosListCopy = new ArrayList<>();
    public static int mAppWidgetDefaultId = 268435456;

    public static String[] PERMISSIONS_ACCOUNT = {
            Manifest.permission.GET_ACCOUNTS
    };

    protected Manager mMan;

    /**
     * Replaced in onCreate by the last widget id stored in settings, so the intent's widget id is
     * not what this field holds.
     */
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected Context mContext;
    protected String mUpdateAction;
    public static final int REQUEST_CAMERA = 0;
    /**
     * Dismissed in onPause and on a failed share. A successful share leaves it for onPause.
     */
    ProgressDialog mShareProggress;

    public int frame = 1;
    private AnalogClock analogClock;
    private TextClock textClock;
    private TextClock textClockDate;
    private LinearLayout timeBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings must exist before the slide migration and before the large-layout flag is read,
        // so these steps keep this order.
        super.onCreate(savedInstanceState);
        mSettings = new Settings(this);
        mImageLoader = new ImageLoader(this);
        mMan = new Manager(this);
        mContext = this;
        mSettings.migrateSlide2Db();
        isLarge = mSettings.isLargeLayout();
        Bundle extras = getIntent().getExtras();
        // Both update-action fields come from the same extra. If it is missing, update_Action
        // stays null and showAppWidget only broadcasts a widget update.
        if (extras != null) {
            update_Action = mUpdateAction = extras.getString("WIDGETS_UPDATE_ACTION");
        }
        // EventBus throws if this instance cannot be registered, for example when it is already
        // registered. That exception is ignored so creation continues.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ignored) {
        }

        // The widget id comes from the id stored in settings, not from the launching intent's
        // extras.
        mAppWidgetId = Settings.getInstance(this).getLastAppWidgetId();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog still showing after its activity is gone leaks its window, so the progress
        // dialog is dismissed whenever the screen leaves the foreground.
        if (mShareProggress != null) {
            mShareProggress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before the shared singletons are released, so no event can reach
        // handleMessage after Settings, Manager and ImageHandler are destroyed.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
        Settings.destroy();
        Manager.destroy();
        ImageHandler.destroy();
        super.onDestroy();
    }

    /**
     * An empty bundle is treated like null. For example, new Bundle() posts Messages(eventId) with
     * no payload, so subscribers see either a non-empty payload or none.
     */
    public void postEvent(int eventId, Bundle payload) {
        if (payload != null && !payload.isEmpty()) {
            EventBus.getDefault().post(new Messages(eventId, payload));
        } else {
            EventBus.getDefault().post(new Messages(eventId));
        }
    }

    public void postEvent(int eventId) {
        postEvent(eventId, null);
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread even when postEvent was called from a background
     * task. handleMessage can therefore touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages messages) {
        if (messages == null) {
            return;
        }

        handleMessage(messages.getId(), messages.getPayload());

    }

    /**
     * Inflates only the preview that matches isLarge and keeps the other stub uninflated until
     * updateLayout needs it. It then binds the toolbar buttons, whose clicks open the other
     * screens, the picker, the camera or the share dialog.
     */
    protected void initControlls() {
        mainView = (LinearLayout) findViewById(R.id.mainLayout);

        mPreviewStub = (ViewStub) findViewById(R.id.preview_layout);
        mPreviewStub.setLayoutResource(R.layout.preview_normal);

        mPreviewStubLarge = (ViewStub) findViewById(R.id.preview_layout_large);
        mPreviewStubLarge.setLayoutResource(R.layout.preview_large);

        if (!isLarge) {
            inflatedPreviewNormal = mPreviewStub.inflate();
            inflatedPreview = inflatedPreviewNormal;
        } else {
            inflatedPreviewLarge = mPreviewStubLarge.inflate();
            inflatedPreview = inflatedPreviewLarge;
        }

        mFromLocalButton = (ImageButton) findViewById(R.id.from_local);
        mFromCameraButton = (ImageButton) findViewById(R.id.from_camera);
        mShareButton = (ImageButton) findViewById(R.id.share_widget);
        mSlideButton = (ImageButton) findViewById(R.id.open_slide);
        mExpandButton = (ImageButton) findViewById(R.id.expand_widget);
        mContinueButton = (ImageButton) findViewById(R.id.action_continue);
        mMyWidgetsButton = (ImageButton) findViewById(R.id.share_my_widgets);
        // The timeframe view belongs to the current preview, so it must be looked up again after
        // every layout switch, as the expand click does.
        mConfig_fl = inflatedPreview.findViewById(R.id.timeframe);

        // Each button is null-checked because a subclass layout may not contain every button.
        if (mMyWidgetsButton != null) {
            mMyWidgetsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMyWidgets();
                }
            });
        }

        if (mContinueButton != null) {
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSettings();
                }
            });
        }

        if (mFromCameraButton != null) {
            mFromCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tryOpenCamera();
                }
            });
        }

        if (mFromLocalButton != null) {
            mFromLocalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Read and write storage are requested together. Once both are granted, the
                    // photo picker opens, limited to 12 selections through "key_max".
                    String[] PERMISSIONS =
                            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(BaseActivity.this, PERMISSIONS, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(BaseActivity.this, PhotoSelectorActivity.class);
                            intent.putExtra("key_max", 12);
                            intent.putExtra("int_id", "ca-app-pub-0000000000000000/0000000000");
                            intent.putExtra("show_int", mSettings.shouldShowInterstitialAds());
                            startActivityForResult(intent, SELECT_IMAGE_CODE);
                            // The copy is cleared right after the launch. The picker's result
                            // arrives later in onActivityResult, which refills the copy from an
                            // empty list.
                            mPhotosListCopy.clear();
                        }

                        @Override
                        public void onDenied(String permission) {
                            Utils.showInfo(BaseActivity.this, R.string.storage_permission);

                        }
                    });

                }
            });
        }

        if (mShareButton != null) {
            mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSettings.getUserEmail();
                    showMessageInputDialog();
                }
            });
        }

        if (mSlideButton != null) {
            mSlideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadMySlides();
                }
            });
        }

        if (mExpandButton != null) {
            mExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Writes the opposite layout's update action, then reads the flag back from
                    // settings instead of flipping isLarge locally, so isLarge always follows what
                    // isLargeLayout reports. The preview is then swapped, the timeframe view
                    // fetched again, the text position reset, and the preview and expand icon
                    // refreshed.
                    if (isLarge) {
                        Settings.getInstance(mContext).setUpdateAction("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM");
                    } else {
                        Settings.getInstance(mContext).setUpdateAction("com.obvidex.clockwidget.action.UPDATE_LARGE");
                    }

                    isLarge = mSettings.isLargeLayout();
                    updateLayout(isLarge);
                    mConfig_fl = inflatedPreview.findViewById(R.id.timeframe);
                    mSettings.resetTextPosition();
                    loadWidget();
                    updateComponents();
                }
            });
        }

    }

    public void loadTypeFaces() {

        // Loads every font in Config.FONTS_TYPES into TypefaceCache off the UI thread, so later
        // lookups find them cached. Nothing is done with the result.
        new AsyncTask<String, Integer, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                for (String typeFace : Config.FONTS_TYPES) {
                    TypefaceCache.get(getAssets(), "fonts/" + typeFace);
                }
                return null;
            }

        }.execute();

    }

    public boolean isOnline() {

        ConnectivityManager cm;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online. No active network returns
        // false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }

    }

    protected String saveCropedBmp(Bitmap bmp, String filePath) {
        // Null or empty inputs return null without touching storage. Otherwise the result is the
        // path string returned by the image loader.
        if (bmp == null || mImageLoader == null || filePath == null || filePath.equals("")) {
            return null;
        }

        return mImageLoader.savePersonalBitmap(bmp, filePath);
    }

    /**
     * Three outcomes. With no update action, it only broadcasts a widget update and stays open.
     * With an update action but no widget id in the intent, it broadcasts and closes. Otherwise it
     * notifies the subclass handler, sets up the widget and closes.
     */
    protected void showAppWidget() {

        if (update_Action == null) {
            Utils.sendWidgetUpdateBroadcast(this);
            return;
        }

        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Utils.sendWidgetUpdateBroadcast(this);
            finish();
            return;
        }

        int MSG_ID;

        // Message id 200 is sent to the subclass handler under the "MSG_ID" key before the widget
        // is set up. The message is skipped when getHandler returns null.
        MSG_ID = 200;
        Handler handler = getHandler();
        if (handler != null) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", MSG_ID);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        // The finish override calls widgetSetup too, so the widget is refreshed and the result set
        // on that call as well.
        widgetSetup();
        finish();

    }

    /**
     * Uses the same bundle shape as showAppWidget, a single int under "MSG_ID", so the subclass
     * handler reads both kinds of message the same way.
     */
    private void sendPrivateMessage(int what) {
        Handler handler = getHandler();
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", what);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * The returned handler receives messages whose data bundle carries an int under "MSG_ID", such
     * as 200 or SELECT_IMAGE_CODE.
     */
    protected abstract Handler getHandler();

    /**
     * Default does nothing. It receives every EventBus Messages id and payload on the main thread
     * through processEvent.
     */
    protected void handleMessage(int msgId, Bundle payload) {
    }

    /**
     * Refreshes the preview. It lets the subclass draw the background, binds the preview clocks,
     * then renders the time image from the font color and the time block's layout.
     */
    public void loadWidget() {
        loadBackground();

        ImageView timeBitmap = (ImageView) inflatedPreview.findViewById(R.id.time);
        textClock = (TextClock) findViewById(R.id.clock);
        textClockDate = (TextClock) findViewById(R.id.date);
        timeBlock = (LinearLayout) findViewById(R.id.timeBlock);
        // In the large layout the clock views are taken from inside the current preview, so the
        // large preview's copies are used even if both previews have been inflated.
        if (mSettings.isLargeLayout()) {
            textClock = (TextClock) inflatedPreview.findViewById(R.id.clock);
            textClockDate = (TextClock) inflatedPreview.findViewById(R.id.date);
            timeBlock = (LinearLayout) inflatedPreview.findViewById(R.id.timeBlock);
        }

        WidgetUpdateService.setupPreviewClockWidget(this, textClock, textClockDate);

        timeBitmap.setImageBitmap(Utils.buildImage(this, null, mSettings.getFontColor(), mSettings, timeBlock));
    }

    /**
     * Hook with an empty default. It runs after the crop queue empties, so the subclass can show
     * the newly saved backgrounds.
     */
    protected void loadBackground() {

    }

    protected void startWidgetService() {
        // Does nothing while a WidgetService instance exists, so repeated calls start the service
        // only once.
        if (WidgetService.getInstance() != null) {
            return;
        }
        startService(new Intent(BaseActivity.this, WidgetService.class));
    }

    protected void updateComponents() {
        if (mExpandButton != null) {
            // The icon shows what a tap will do: collapse while large, expand while normal.
            if (isLarge) {
                mExpandButton.setImageResource(R.mipmap.ic_action_collapse);
            } else {
                mExpandButton.setImageResource(R.mipmap.ic_action_expand);
            }
        }
    }

    /**
     * Passes the current code, type "2", the stored widget id and the update action. CLEAR_TOP
     * reuses an existing MyWidgetsConfigure in the task instead of stacking another.
     */
    protected void loadMyWidgets() {
        Intent intent = new Intent(mContext, MyWidgetsConfigure.class);
        intent.putExtra("code", currentCode);
        intent.putExtra("type", "2");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra("WIDGETS_UPDATE_ACTION", mUpdateAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void loadMySlides() {
        Intent intent = new Intent(mContext, MySlideConfigure.class);
        intent.putExtra("code", currentCode);
        intent.putExtra("type", "2");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra("WIDGETS_UPDATE_ACTION", mUpdateAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void loadSettings() {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Only the slideshow screen closes itself after opening settings. Other subclasses stay
        // below SettingsActivity.
        if (this instanceof MySlideConfigure) {
            finish();
        }

    }

    protected void tryOpenCamera() {

        // Requests camera permission and opens the camera once it is granted. A denial shows an
        // info message instead.
        String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA, Manifest.permission.CAMERA};
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(BaseActivity.this, PERMISSIONS_CAMERA, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                launchCamera();
            }

            @Override
            public void onDenied(String permission) {
                Utils.showInfo(BaseActivity.this, R.string.storage_permission);
            }
        });
    }

    /**
     * Pushes a fresh RemoteViews to the stored widget id and sets RESULT_OK with that id. A
     * configuration activity needs this result for the host to keep the new widget.
     */
    public void widgetSetup() {

        Log.d(TAG, "## widgetSetup");
        Intent intent = getIntent();
        AppWidgetManager app = AppWidgetManager.getInstance(getApplicationContext());

        appWidgetId = mSettings.getLastAppWidgetId();

        RemoteViews view = WidgetUpdateService.createWidgetRemoteView(this);
        try {
            // A failed update is swallowed, so the result below is still set.
            app.updateAppWidget(appWidgetId, view);
        } catch (Exception e) {
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        setResult(RESULT_OK, resultValue);
    }

    @Override
    public void finish() {
        // Every close path, including loadSettings and showAppWidget, runs widgetSetup here first,
        // so the result is in place before the activity ends.
        widgetSetup();
        super.finish();
    }

    protected void launchCamera() {
        Intent cameraIntent = new Intent(BaseActivity.this, CameraActivity.class);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Result code REQUEST_CAMERA (0) is handled at the end of onActivityResult. The selection
        // copy is cleared so the camera photo becomes the only entry.
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
        mPhotosListCopy.clear();
    }

    AlertDialog mShareAlert;

    protected void showMessageInputDialog() {

        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
        View view = inflater.inflate(R.layout.msg_input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.edittext);
        final EditText editTextPassword = (EditText) view.findViewById(R.id.edittextPassword);

        // The keyboard's done action needs at least 4 characters, so an empty password is rejected
        // here. Returning true consumes the action and leaves the dialog open.
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editTextPassword.getText().toString().length() < 4) {
                        return true;
                    }
                    mShareAlert.cancel();
                    shareWidget(editText.getText().toString(), editTextPassword.getText().toString());
                    return true;
                }
                return false;
            }
        });

        builder.setCancelable(true)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password = "";
                        password = editTextPassword.getText().toString();
                        // an empty password is allowed, otherwise at least 4 characters
                        if (!password.equals("") && password.length() < 4) {
                            return;
                        }
                        dialog.cancel();
                        shareWidget(editText.getText().toString(), editTextPassword.getText().toString());
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    // Skip still shares the widget, with an empty message and no password.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        shareWidget("", "");
                    }
                });

        mShareAlert = builder.create();
        mShareAlert.show();

    }

    /**
     * Hides the preview being left, inflates the target stub on first use only, and makes the
     * target preview current and visible. For example, switching normal to large to normal
     * inflates each stub once and afterwards only toggles visibility.
     */
    protected void updateLayout(boolean isLarge) {

        if (!isLarge) {

            if (inflatedPreviewLarge != null) {
                inflatedPreviewLarge.setVisibility(View.GONE);
            }
            if(inflatedPreviewNormal == null) {
                inflatedPreviewNormal = mPreviewStub.inflate();
            }
            inflatedPreview = inflatedPreviewNormal;

        } else {

            if (inflatedPreviewNormal != null) {
                inflatedPreviewNormal.setVisibility(View.GONE);
            }
            if(inflatedPreviewLarge == null) {
                inflatedPreviewLarge = mPreviewStubLarge.inflate();
            }
            inflatedPreview = inflatedPreviewLarge;
        }
        inflatedPreview.setVisibility(View.VISIBLE);
    }

    /**
     * Uploads the settings JSON, message and background file off the UI thread and records the
     * returned UUID. On the UI thread it then opens a share sheet with the link, or shows an error
     * when no UUID came back.
     */
    private void shareWidget(final String message, final String password) {
        new AsyncTask<String, Integer, Integer>() {

            String uuid = null;

            @Override
            protected Integer doInBackground(String... params) {

                try {
                    // A null settings JSON skips the upload. uuid then stays null and the failure
                    // message is shown.
                    String settings = mSettings.getShareSettingsJson(message, password);
                    String reply = null;
                    if (settings != null) {

                        String backgroundUrl = mSettings.getBackgroundUrl();
                        reply = RemoteAgent.shareWidget(mContext, message, backgroundUrl, settings, mImageLoader.getBackgroundFile(backgroundUrl));

                        if (reply != null) {
                            Gson gson = new Gson();
                            Map<String, String> map = null;
                            try {
                                // The reply must be a JSON object such as
                                // {"RESP":"OK","UUID":"x1"}. Bad JSON leaves map null, and any
                                // RESP other than "OK" leaves uuid unset.
                                map = gson.fromJson(reply, HashMap.class);
                            } catch (JsonSyntaxException e) {
                            }
                            if (map != null && map.containsKey("RESP") && map.get("RESP").equals("OK")) {
                                if (map.containsKey("UUID")) {
                                    uuid = map.get("UUID");
                                }
                            }
                        }
                    }
                } catch (JsonIOException e) {
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                try {
                    // The progress dialog is shown on the UI thread before the upload starts. Any
                    // exception while showing it is ignored and the share still runs.
                    mShareProggress = Utils.showProgessDialog(mContext);
                } catch (Exception e) {
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer result) {

                // The link is the server base URL from settings plus "share/" plus the UUID. With
                // UUID "x1" it ends in "share/x1". An empty UUID counts as failure.
                if (uuid != null && !uuid.equals("")) {

                    String shareUrl = mSettings.getServerUrl("http://share-host.example/") + "share/" + uuid;
                    Utils.share(mContext, mContext.getString(R.string.share_widget), shareUrl, mContext.getString(R.string.share_widget_with));

                } else {
                    if (mShareProggress != null) {
                        mShareProggress.dismiss();
                    }

                    Utils.showInfo(BaseActivity.this, R.string.error_failed);
                }
                super.onPostExecute(result);

            }

        }.execute();
    }


    public static void startWidgetJob(Context con) {
        // The one-argument form passes type 1.
        startWidgetJob(con, 1);
    }

    public static void startWidgetJob(Context con, int type) {
        // Schedules work only on API 26 and later. Older devices get nothing from this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startWidgetWorker(con, type);
        }
    }

    public static void startWidgetWorker(Context con, int type) {
        try {

            // Runs WidgetWorker every 30 minutes without requiring charging. REPLACE swaps any
            // schedule already queued under "WidgetWorker" for this one, so repeated calls do not
            // add more schedules. Any exception while building or enqueueing is swallowed, leaving
            // nothing scheduled.
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(
                            WidgetWorker.class,
                            30, TimeUnit.MINUTES)
                            .setConstraints(
                                    new Constraints.Builder()
                                            .setRequiresCharging(false).build()
                            ).build();

            WorkManager.getInstance().enqueueUniquePeriodicWork(
                    "WidgetWorker", ExistingPeriodicWorkPolicy.REPLACE, request
            );

        } catch (Exception ignore) {
        }
    }
    //////////////////////////// Gallery //////////////////////

    public final int SELECT_IMAGE_CODE = 11000;
    /**
     * Request codes for the picker (11000) and the legacy cropper (12000). They are distinct from
     * REQUEST_CAMERA (0) so onActivityResult can tell the results apart.
     */
    public final int IMAGE_CROPED_CODE = 12000;
    /**
     * Queue of picked photos not yet cropped. Each saved crop removes its path, and the next crop
     * always takes element 0.
     */
    List<String> mPhotosList = null;
    String update_Action;
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Path of the photo currently in the cropper. Its position in mPhotosListCopy gives the
     * background slot.
     */
    String last_photo_path = null;
    int mPhotoSize = 0;

    /**
     * Before Lollipop, the legacy cropper returns the image as bytes under IMAGE_CROPED_CODE. From
     * Lollipop on, the library cropper returns a URI under its own request code. Both results come
     * back to onActivityResult.
     */
    private void startCroper(String imageFullPath) {


        if (imageFullPath == null || imageFullPath.equals("")) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", imageFullPath);
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 600);
            intent.putExtra("aspectY", 192);

            if (isLarge) {
                // Putting "aspectY" again replaces 192 with 394. The large preview therefore crops
                // at 600:394, about 1.52:1, instead of 600:192, which is 3.125:1.
                intent.putExtra("aspectY", 394);
            }

            intent.putExtra("IntId", "ca-app-pub-0000000000000000/0000000000");
            intent.putExtra("ShowInt", mSettings.shouldShowInterstitialAds());

            intent.putExtra("return-data", true);
            startActivityForResult(intent, IMAGE_CROPED_CODE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Uri myUri = null;
            myUri = Uri.fromFile(new File(imageFullPath));
            if (isLarge) {
                // The library cropper fixes the same ratios as the legacy path, 600:394 for large
                // and 600:192 for normal.
                com.theartofdev.edmodo.cropper.CropImage.activity(myUri).setFixAspectRatio(true).setAspectRatio(600, 394).start(this);
            } else {
                com.theartofdev.edmodo.cropper.CropImage.activity(myUri).setFixAspectRatio(true).setAspectRatio(600, 192).start(this);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER reopens the camera for any request code and is checked before
        // RESULT_OK.
        if (resultCode == RESULT_FIRST_USER) {
            tryOpenCamera();
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }

        // For a picker result, the slideshow flag is set from the current background count before
        // any crop. The whole selection is copied, and the first photo is sent to the cropper. For
        // example, [a,b,c] crops a first.
        if (requestCode == SELECT_IMAGE_CODE && data != null && data.getExtras() != null) {

            Bundle bundlePhotos = data.getExtras();
            mPhotosList = (List<String>) bundlePhotos.getSerializable("photos");
            if (mPhotosList == null || mPhotosList.isEmpty()) {
                return;
            } else {
                if (mSettings.getBackgroundCount() == 0) {
                    mSettings.setSlideShowOn(false);
                } else
                    mSettings.setSlideShowOn(true);
            }
            mPhotosListCopy.addAll(mPhotosList);
            mPhotoSize = mPhotosList.size();
            last_photo_path = mPhotosList.get(0);
            startCroper(last_photo_path);
            // tells the subclass handler that the cropper was launched
            sendPrivateMessage(SELECT_IMAGE_CODE);
        }

        if (requestCode == IMAGE_CROPED_CODE && data != null && data.getExtras() != null) {
            final Bundle extra = data.getExtras();

            // The bytes are decoded and saved off the UI thread while a progress dialog is shown.
            // The queue then advances on the UI thread.
            new AsyncTask<Void, Void, Void>() {

                ProgressDialog dialog;

                @Override
                protected void onPreExecute() {
                    dialog = Utils.showProgessDialog(BaseActivity.this);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {

                    if (extra == null) {
                        return null;
                    }

                    byte[] imageAsBytes = extra.getByteArray("image");
                    if (imageAsBytes == null) {
                        return null;
                    }

                    Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                    if (bmp != null) {
                        // With no last path the slot defaults to 0 here, while the library-cropper
                        // branch below defaults to -1.
                        int index = 0;
                        if (last_photo_path != null) {
                            // With the copy [a,b,c] and last path b, the index is 1 and b leaves
                            // the queue, leaving [c] for the next crop.
                            index = mPhotosListCopy.indexOf(last_photo_path);
                            if (mPhotosList != null && !mPhotosList.isEmpty() && mPhotosList.contains(last_photo_path)) {
                                mPhotosList.remove(last_photo_path);
                            }
                        }

                        // The storage path comes from the slot and the source path. A null result
                        // skips the save and the slideshow update.
                        String imageUrl = mSettings.getPersonalImageUrl(index, last_photo_path);
                        if (imageUrl != null) {
                            saveCropedBmp(bmp, imageUrl);
                            mSettings.setLastMessage("");
                            try {
                                mSettings.saveBackgroundUrl(imageUrl, index);
                            } catch (Exception e) {
                            }

                            // Once the queue is empty and exactly one background exists, that
                            // image is also saved as the single background and the slideshow is
                            // turned off. More than one background turns the slideshow on.
                            if (mPhotosList != null) {
                                if (mPhotosList.isEmpty() && mSettings.getBackgroundCount() == 1) {
                                    try {
                                        mSettings.saveBackgroundUrl(imageUrl);
                                    } catch (Exception e) {
                                    }
                                    mSettings.setSlideShowOn(false);
                                } else if (mSettings.getBackgroundCount() > 1) {
                                    mSettings.setSlideShowOn(true);
                                }
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // An empty queue ends the run and redraws the background. Otherwise the next
                    // queued photo goes to the cropper, which repeats this cycle.
                    if (mPhotosList == null || mPhotosList.isEmpty()) {
                        loadBackground();
                        return;
                    }

                    last_photo_path = mPhotosList.get(0);
                    startCroper(last_photo_path);

                    super.onPostExecute(aVoid);
                }

            }.execute();

        }

        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before resultCode is checked. Only a successful crop starts the
            // save task.
            final com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                new AsyncTask<Void, Void, Void>() {

                    ProgressDialog dialog;

                    @Override
                    protected void onPreExecute() {
                        dialog = Utils.showProgessDialog(BaseActivity.this);
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {


                        Uri uri = result.getUri();
                        Bitmap bmp = null;
                        InputStream image_stream;
                        try {
                            // The cropped image is read back from the returned URI. An IO error or
                            // running out of memory leaves bmp null, which skips saving for this
                            // result.
                            image_stream = getContentResolver().openInputStream(uri);
                            bmp = BitmapFactory.decodeStream(image_stream);
                            image_stream.close();
                        } catch (OutOfMemoryError | IOException ignored) {
                        }

                        if (bmp != null) {
                            // When no last path is known, the slot passed on here is -1.
                            int index = -1;
                            if (last_photo_path != null) {
                                index = mPhotosListCopy.indexOf(last_photo_path);
                                if (mPhotosList != null && !mPhotosList.isEmpty() && mPhotosList.contains(last_photo_path)) {
                                    mPhotosList.remove(last_photo_path);
                                }
                            }

                            String imageUrl = mSettings.getPersonalImageUrl(index, last_photo_path);
                            if (imageUrl != null) {
                                saveCropedBmp(bmp, imageUrl);
                                mSettings.setLastMessage("");
                                try {
                                    mSettings.saveBackgroundUrl(imageUrl, index);
                                } catch (Exception e) {
                                }

                                if (mPhotosList != null) {
                                    if (mPhotosList.isEmpty() && mSettings.getBackgroundCount() == 1) {
                                        try {
                                            mSettings.saveBackgroundUrl(imageUrl);
                                        } catch (Exception e) {
                                        }
                                        mSettings.setSlideShowOn(false);
                                    } else if (mSettings.getBackgroundCount() > 1) {
                                        mSettings.setSlideShowOn(true);
                                    }
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        if (mPhotosList == null || mPhotosList.isEmpty()) {
                            loadBackground();
                            return;
                        }

                        last_photo_path = mPhotosList.get(0);
                        startCroper(last_photo_path);

                        super.onPostExecute(aVoid);
                    }

                }.execute();

            }
        }

        // A camera result becomes a one-photo run. The queue is set empty so the first saved crop
        // ends the run, and the copy holds only this path, giving slot 0.
        if (requestCode == REQUEST_CAMERA) {
            if (data == null) {
                return;
            }

            final Uri imageUri = data.getData();
            if (null == imageUri) {
                return;
            }
            last_photo_path = imageUri.getPath();
            mPhotosList = new ArrayList<>();
            mPhotosListCopy.clear();
            mPhotosListCopy.add(last_photo_path);

            // Same crop setup as startCroper. The library cropper receives the camera URI
            // directly, while the legacy cropper gets the URI's path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", last_photo_path);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 600);
                intent.putExtra("aspectY", 192);

                if (isLarge) {
                    intent.putExtra("aspectY", 394);
                }

                intent.putExtra("IntId", "ca-app-pub-0000000000000000/0000000000");
                intent.putExtra("ShowInt", mSettings.shouldShowInterstitialAds());

                intent.putExtra("return-data", true);
                startActivityForResult(intent, IMAGE_CROPED_CODE);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (isLarge) {
                    com.theartofdev.edmodo.cropper.CropImage.activity(imageUri).setFixAspectRatio(true).setAspectRatio(600, 394).start(this);
                } else {
                    com.theartofdev.edmodo.cropper.CropImage.activity(imageUri).setFixAspectRatio(true).setAspectRatio(600, 192).start(this);
                }

            }

        }

    }
}
