/*
 * Lets the user browse widget designs shared by other users, preview one, and pass it to the
 * settings screen before the home-screen clock widget is updated. On create it inflates a normal
 * or large preview, starts GrabShares to fetch the share list, and asks the private Handler to
 * load ads. Tapping a share posts its position through that Handler to loadShareWidget, which
 * pulls the design's cached Settings and background image into the preview. loadSettings copies
 * the selected design into the app's Settings and opens SettingsActivity, while showAppWidget
 * pushes the stored settings to the widget and closes. Worker threads write fields such as
 * mSharePayload that the main thread later reads, and EventBus messages this activity posts come
 * back to it through processEvent.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;

import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.adapters.ShareAdapter;
import com.obvidex.clockwidget.adapters.ShareHolders;
import com.obvidex.clockwidget.adapters.WidgetsAdapter;
import com.obvidex.clockwidget.config.Messages;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.interfaces.ShareClickListener;
import com.obvidex.clockwidget.net.RemoteAgent;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.CtrlProgressDialog;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWidgetsConfigure extends Activity implements ShareClickListener {

	final static String TAG = MyWidgetsConfigure.class.getSimpleName();
	/**
	 * Handler message id for a tapped share card; the card's position travels in the INT_MSG
	 * bundle entry.
	 */
	public final static int MSG_SHARE_ITEM_SEL = 20000;
	private int mAppWidgetId;
	WidgetsAdapter wAdapter;
	public static int mAppWidgetDefaultId = 268435456;
	private int mColor = Color.WHITE;
	public int frame = 1;
	/**
	 * Static counter appended to generated ad-slot keys, so it keeps growing across every instance
	 * of this activity in the process.
	 */
	static int index;
	Context mContext;
	Manager mMan;
	/**
	 * Raw DATA list from the share server. GrabShares writes it on a worker thread and loadShares
	 * reverses it in place; loadShareWidget indexes it with adapter positions, so both must see
	 * the same order.
	 */
	List<?> mSharePayload = null;
	String currentCode = null;
	String type = null;
	String currentWidget = null;
	private ImageButton mCircleButton;
	private ImageButton mShareButton;
	private ImageButton mContinueButton;
	private ImageButton mProfileButton;
	/**
	 * Settings map of the last selected share, either taken as is or parsed from a JSON string;
	 * loadSettings hands it to Settings.parseShareSettingsJson.
	 */
	Map<String, ?> mLastShareSettings;
	ShareAdapter mShareAdapter;
	ImageLoader mImageLoader;
	private TextClock textClock;
	private TextClock textClockDate;
	private LinearLayout timeBlock;
	RecyclerView mListView;
	View inflatedPreview;
	View inflatedPreviewNormal;
	View inflatedPreviewLarge;
	private InterstitialAd interstitialAd;
	private GridLayoutManager lLayout;
	ViewStub mPreviewStub;
	ViewStub mPreviewStubLarge;
	private ImageView iv = null;
	AdView mAdView;
	public CtrlProgressDialog progressDialog;
	/**
	 * UUID of the selected share; null or empty means nothing is selected, and the reshare button
	 * then does nothing.
	 */
	String mSelectetWidgetUUID;
	String mSelectetWidgetBackgroundUrl;
	Settings mSettings;
	/**
	 * Cached Settings for the selected share, looked up by UUID in ShareHolders.mSettingList;
	 * loadSettings applies a share only when this, mLastShareSettings and the background URL are
	 * all set.
	 */
	Settings mSelecterWidgetSettings;
	boolean isLarge = false;
	Gson gson = new Gson();

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywidget_configure);
		mContext = this;
		mSettings = new Settings(this);
		mMan = new Manager(this);
		mImageLoader = new ImageLoader(this);

		// The stored layout size decides which of the two preview stubs is inflated first;
		// updateLayout can swap them later.
		isLarge = mSettings.isLargeLayout();

		mPreviewStub = (ViewStub) findViewById(R.id.preview_layout);
		mPreviewStub.setLayoutResource(R.layout.preview_normal);
		mPreviewStubLarge = (ViewStub) findViewById(R.id.preview_layout_large);
		mPreviewStubLarge.setLayoutResource(R.layout.preview_large);

		textClock = (TextClock) findViewById(R.id.clock);
		textClockDate = (TextClock) findViewById(R.id.date);
		timeBlock = (LinearLayout) findViewById(R.id.timeBlock);

		if (!isLarge) {
			inflatedPreviewNormal = mPreviewStub.inflate();
			inflatedPreview = inflatedPreviewNormal;
		} else {
			inflatedPreviewLarge = mPreviewStubLarge.inflate();
			inflatedPreview = inflatedPreviewLarge;
		}


		lLayout = new GridLayoutManager(mContext, 2);
		StaggeredGridLayoutManager glm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		glm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
		mListView = (RecyclerView) findViewById(R.id.shareList);
		mListView.setHasFixedSize(true);
		mListView.setLayoutManager(glm);

		try {
			EventBus.getDefault().register(this);
		} catch (Exception e) {

		}

		// After a restart the values come from the saved bundle, but only while the launching
		// intent still carries extras; a fresh start reads the intent extras, with the widget id
		// under EXTRA_APPWIDGET_ID.
		if (savedInstanceState != null) {
			if (getIntent().getExtras() != null) {
				mAppWidgetId = savedInstanceState.getInt("widgets_id", AppWidgetManager.INVALID_APPWIDGET_ID);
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
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				if (extras.getString("code") != null) {
					currentCode = extras.getString("code");
				}
				if (extras.getString("type") != null) {
					type = extras.getString("type");
				}
			}
		}
		// Whatever the branches above read, the widget id used from here on is the last one stored
		// in Settings.
		mAppWidgetId = Settings.getInstance(this).getLastAppWidgetId();

		progressDialog = new CtrlProgressDialog(this);
		iv = (ImageView) findViewById(R.id.time);

		// The thread-pool executor lets this fetch run alongside other AsyncTasks such as
		// GrabCircle; older platforms fall back to execute.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new GrabShares().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new GrabShares().execute();
		// 301: load the ad banner (and the interstitial after a few runs)
		sendPrivateMessage(301);

		initControlls();
	}

	private void initControlls() {

		mCircleButton = (ImageButton) findViewById(R.id.userCircle);
		mShareButton = (ImageButton) findViewById(R.id.share_widget);
		mContinueButton = (ImageButton) findViewById(R.id.action_continue);
		mProfileButton = (ImageButton) findViewById(R.id.userProfile);

		// Continue copies any selected share into Settings, opens SettingsActivity, then closes
		// this screen.
		mContinueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadSettings();
				finish();
			}
		});

		mCircleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadUserCircle();
			}
		});

		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadReshare();
			}
		});

		mProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfile();
			}
		});
	}

	/**
	 * Asks for the user's e-mail, prefilled from Settings. A blank entry after trimming changes
	 * nothing; any other value is saved and the share list is fetched again.
	 */
	private void editProfile() {
		final EditText input = new EditText(mContext);
		input.setText(mSettings.getUserEmail());
		new AlertDialog.Builder(mContext).setTitle(R.string.user_profile).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String user = input.getText().toString().trim();
						if (user.equals("")) {
							return;
						}
						mSettings.setUserEmail(user);
						new GrabShares().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Builds the public share link as the server base, then share/, then the selected UUID, and
	 * passes it to Utils.share.
	 */
	private void loadReshare() {

		if (mSelectetWidgetUUID == null || mSelectetWidgetUUID.equals("")) {
			return;
		}

		String url = mSettings.getServerUrl("http://share-host.example/") + "share/" + mSelectetWidgetUUID;
		Utils.share(mContext, mContext.getString(R.string.share_widget), url,
				mContext.getString(R.string.share_widget_with));
	}

	@SuppressLint("NewApi")
	private void loadUserCircle() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new GrabCircle().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new GrabCircle().execute();

	}

	/**
	 * Runs on the main thread from the Handler. It reads the item at pos from mSharePayload, takes
	 * its Wshare map, the share's settings and UUID, then fills the preview. A bad index, no
	 * Wshare, empty settings, a blank UUID or no cached Settings each end the method quietly,
	 * before the preview is touched.
	 */
	@SuppressLint("NewApi")
	private void loadShareWidget(int pos) {

		if (pos < 0) {
			return;
		}

		Map<?, ?> item;
		Map<?, ?> share = null;
		List<?> installs;

		// An index outside the list, or a null list, throws here and is treated as no selection.
		try {
			item = (Map<?, ?>) mSharePayload.get(pos);
		} catch (Exception e) {
			return;
		}

		if (item == null) {
			return;
		}
		isLarge = false;


		if (item.containsKey("Wshare")) {
			share = (Map<?, ?>) item.get("Wshare");
		}

		if (share == null) {
			return;
		}

		if (item.containsKey("Winstall")) {
			installs = (List<?>) item.get("Winstall");
		}

		// Settings may arrive as an already parsed map or as a JSON string, which Gson parses into
		// an untyped Map; any other type leaves mLastShareSettings as an earlier selection set it.
		if (share.get("settings") instanceof Map) {
			mLastShareSettings = (Map<String, ?>) share.get("settings");
		} else if (share.get("settings") instanceof String) {
			String settings = (String) share.get("settings");
			mLastShareSettings = gson.fromJson(settings, Map.class);
		}
		mSelectetWidgetUUID = (String) share.get("uuid");

		if (mLastShareSettings == null || mLastShareSettings.isEmpty()) {
			return;
		}

		if (mSelectetWidgetUUID == null || mSelectetWidgetUUID.equals("")) {
			return;
		}

		// Background image address: server base, then wshares/image/, then the UUID. The task
		// below loads it and loadSettings saves it.
		mSelectetWidgetBackgroundUrl = mSettings.getServerUrl("http://share-host.example/") + "wshares/image/" + mSelectetWidgetUUID;
		mSelecterWidgetSettings = null;


		// Only shares whose Settings are already in ShareHolders.mSettingList can be previewed.
		if (ShareHolders.mSettingList != null) {
			if (ShareHolders.mSettingList.containsKey(mSelectetWidgetUUID)) {
				mSelecterWidgetSettings = ShareHolders.mSettingList.get(mSelectetWidgetUUID);
			}
		}

		if (mSelecterWidgetSettings == null) {
			return;
		}

		// Switch the preview to the share's layout size before the task below looks up views
		// inside inflatedPreview.
		updateLayout(mSelecterWidgetSettings.isLargeLayout());
		final Settings wSettings = mSelecterWidgetSettings;

		AsyncTask<String, Integer, Integer> ex = new AsyncTask<String, Integer, Integer>() {

			Bitmap bmp = null;

			@Override
			protected Integer doInBackground(String... params) {
				// The image loads off the main thread through ImageLoader.getBitmapCheckLocal.
				bmp = new ImageLoader(getBaseContext(), msgHandler).getBitmapCheckLocal(mSelectetWidgetBackgroundUrl);
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Back on the main thread, the background gets the share's filter, then its alpha,
				// plus a translucent grey container tint when the share has a border. The clocks
				// and the time image are rebuilt from the share's Settings, not the user's own.
				View timeFrame = inflatedPreview.findViewById(R.id.timeframe);
				if (timeFrame != null) {
					if (bmp != null) {
						bmp = Utils.applySharedFilter(MyWidgetsConfigure.this, bmp, wSettings);
						if (wSettings.hasBorder()) {
							inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#90f1f1f1"));
						}
						bmp = Utils.adjustOpacity(bmp, wSettings.getAlpha());
						BitmapDrawable bgroundDrawable = new BitmapDrawable(getResources(), bmp);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							timeFrame.setBackgroundDrawable(bgroundDrawable);
						} else {
							timeFrame.setBackground(bgroundDrawable);
						}
					}
					// Tapping the preview applies the selection as Continue does, but keeps this
					// screen open.
					timeFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadSettings();
						}
					});
				}

				ImageView pv = (ImageView) inflatedPreview.findViewById(R.id.time);
				textClock = (TextClock) inflatedPreview.findViewById(R.id.clock);
				textClockDate = (TextClock) inflatedPreview.findViewById(R.id.date);
				timeBlock = (LinearLayout) inflatedPreview.findViewById(R.id.timeBlock);

				WidgetUpdateService.setupPreviewClockWidget(MyWidgetsConfigure.this, textClock, textClockDate);

				if (pv != null) {
					pv.setImageBitmap(Utils.buildImage(MyWidgetsConfigure.this, null, wSettings.getFontColor(),
							wSettings, timeBlock));
				}
				super.onPostExecute(result);
			}

		};

		ex.execute();
	}


	/**
	 * Main-thread Handler that runs, one at a time, the work posted from button clicks, EventBus
	 * events and setup.
	 */
	final Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Dispatch uses the MSG_ID bundle entry, not Message.what; a message with no data
			// reads 0 and matches no case.
			int msgid = msg.getData().getInt("MSG_ID");
			int integer_msg = msg.getData().getInt("INT_MSG");
			String string_msg = msg.getData().getString("STR_MSG");

			// 100: shutdown, 200: show widget, 301: load ads, 10001: dismiss progress
			switch (msgid) {
				case 100:
					Log.d(TAG, "MSG_SHUTDOWN received ");
					finish();
					break;

				// showAppWidget itself posts 200 on EventBus, and that comes back here after
				// finish() has run; the isFinishing check keeps it from running a second time.
				case 200:
					if (!isFinishing())
						showAppWidget();
					break;

				// Interstitial ads start only after more than three runs; the banner loads on
				// every run.
				case 301:
					if (mSettings.getOverallRun() > 3)
						loadIntertitial();
					loadBanner();
					break;

				case MSG_SHARE_ITEM_SEL:
					loadShareWidget(integer_msg);
					break;

				case 10001:
					progressDialog.hide();

			}
		}
	};

	private void sendPrivateMessage(int id) {
		sendPrivateMessage(id, null, -1);
	}

	private void sendPrivateStringMessage(int id, String str) {
		sendPrivateMessage(id, str, -1);
	}

	private void sendPrivateIntMessage(int id, int num) {
		sendPrivateMessage(id, null, num);
	}

	/**
	 * Packs id, string and int into the bundle keys the Handler reads; -1 is the default int, and
	 * loadShareWidget rejects it as a position.
	 */
	private void sendPrivateMessage(int id, String str, int num) {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", id);
		b.putString("STR_MSG", str);
		b.putInt("INT_MSG", num);
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	void loadBanner() {
		loadAdsBanner();
	}

	/**
	 * The show_ads resource flag turns banners off entirely, and a layout without adView also
	 * skips loading.
	 */
	public void loadAdsBanner() {
		if (!mContext.getResources().getBoolean(R.bool.show_ads)) {
			return;
		}
		mAdView = (AdView) findViewById(R.id.adView);

		if (mAdView == null) {
			return;
		}
		mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = getRequestBuilder();

		if (getResources().getBoolean(R.bool.show_ads)) {
			mAdView.loadAd(adRequest);
		}
	}

	public AdRequest getRequestBuilder() {
		return new AdRequest.Builder()
				.build();
	}

	/**
	 * Each ViewStub can be inflated only once, so the inflated view is kept and reused, and the
	 * other size is hidden rather than removed. Both branches leave inflatedPreview pointing at
	 * the view made visible at the end.
	 */
	public void updateLayout(boolean shouldBeLarge) {

		if (!shouldBeLarge) {
			if (inflatedPreviewLarge != null) {
				inflatedPreviewLarge.setVisibility(View.GONE);
			}

			if (inflatedPreviewNormal == null) {
				inflatedPreviewNormal = mPreviewStub.inflate();
			}
			inflatedPreview = inflatedPreviewNormal;
		} else {
			if (inflatedPreviewNormal != null) {
				inflatedPreviewNormal.setVisibility(View.GONE);
			}

			if (inflatedPreviewLarge == null) {
				inflatedPreviewLarge = mPreviewStubLarge.inflate();
			}
			inflatedPreview = inflatedPreviewLarge;
		}
		inflatedPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Settings gets a second say after the run-count check in the Handler.
	 */
	private void loadIntertitial() {
		if (mSettings.shouldShowInterstitialAds()) {
			loadAdsInt();
		}
	}

	public void loadAdsInt() {

		if (!mContext.getResources().getBoolean(R.bool.show_ads)) {
			return;
		}
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// The interstitial is shown as soon as it finishes loading; failures are only logged.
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
				Log.d(TAG, String.format("onAdFailedToLoad (%s)",
						MyWidgetsConfigure.this.getErrorReason(errorCode)));
			}
		});
		interstitialAd.loadAd(getRequestBuilder());
	}

	/**
	 * Maps the AdRequest error constants to log text; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) {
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

	/**
	 * Fetches the user's stored background off the main thread and sets it on the timeframe view,
	 * adding the border tint when enabled. While WidgetService has no instance the fetch is
	 * skipped, and only the click handler is attached.
	 */
	@SuppressLint("NewApi")
	private void loadBackground() {

		AsyncTask<String, Integer, Integer> ex = new AsyncTask<String, Integer, Integer>() {

			Bitmap bmp = null;

			@Override
			protected Integer doInBackground(String... params) {
				if (mSettings != null && WidgetService.getInstance() != null) {
					bmp = WidgetService.getBitmapSync(MyWidgetsConfigure.this, mSettings.getBackgroundUrl());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				View timeFrame = findViewById(R.id.timeframe);
				if (timeFrame != null) {
					if (bmp != null) {
						if (mSettings.hasBorder()) {
							inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#90f1f1f1"));
						}
						BitmapDrawable bgroundDrawable = new BitmapDrawable(getResources(), bmp);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							timeFrame.setBackgroundDrawable(bgroundDrawable);
						} else {
							timeFrame.setBackground(bgroundDrawable);
						}
					}
					timeFrame.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							loadSettings();
						}
					});

				}
				super.onPostExecute(result);
			}

		};

		ex.execute();
	}


	/**
	 * Pushes the stored settings to the home-screen widget for mAppWidgetId, posts message 200 on
	 * EventBus, starts the alarm schedule, broadcasts the UPDATE action and closes.
	 */
	private void showAppWidget() {
		// nothing on this screen picks a colour: keep the stored one (a shared one once applied)
		mColor = mSettings.getFontColor();
		mSettings.setFontColor(mColor);

		GenericClockWidget.updateAppWidget(this, AppWidgetManager.getInstance(this), mAppWidgetId, mColor);

		Bundle b = new Bundle();
		b.putInt("MSG_ID", 200);
		postEvent(200, b);

		Utils.launchAlarmManager(this);

		sendBroadcast(new Intent("com.obvidex.clockwidget.action.UPDATE"));
		finish();
	}

	public void onAcceptClick(View v) {
		showAppWidget();
	}

	/**
	 * Redraws the preview from the user's own Settings: the background first, then the clocks and
	 * the built time image.
	 */
	public void drawWidget() {

		loadBackground();

		textClock = (TextClock) findViewById(R.id.clock);
		textClockDate = (TextClock) findViewById(R.id.date);
		timeBlock = (LinearLayout) findViewById(R.id.timeBlock);

		WidgetUpdateService.setupPreviewClockWidget(this, textClock, textClockDate);

		if (iv != null) {
			iv.setImageBitmap(Utils.buildImage(this, null, mSettings.getFontColor(), mSettings, timeBlock));
		}
	}

	/**
	 * Redrawing on each resume shows whatever SettingsActivity saved when the user comes back.
	 */
	@Override
	protected void onResume() {
		drawWidget();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The ad view is destroyed before the super call; unregistering afterwards stops EventBus from
	 * delivering to this activity.
	 */
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();

		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception e) {

		}
	}

	/**
	 * A null or empty bundle posts a Messages that carries only the id.
	 */
	public void postEvent(int msgId, Bundle payload) {
		if (payload == null || payload.isEmpty()) {
			EventBus.getDefault().post(new Messages(msgId));
		} else {
			EventBus.getDefault().post(new Messages(msgId, payload));
		}
	}

	public void postEvent(int msgId) {
		postEvent(msgId, null);
	}

	/**
	 * EventBus calls this on the main thread for every posted Messages, including those this
	 * activity posts itself; each is queued again on msgHandler.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(Messages messages) {
		if (messages == null) {
			return;
		}

		int id = messages.getId();
		Bundle payload = messages.getPayload();
		handleMessage(id, payload);
	}

	protected void handleMessage(int msgId, Bundle payload) {
		Message m = msgHandler.obtainMessage();
		m.what = msgId;
		m.setData(payload);
		msgHandler.sendMessage(m);
	}

	/**
	 * Rebuilds ad slots in the list: earlier ViewType rows are removed, then marker rows with a
	 * unique ViewType and an AdsIndex go in at 8, 16 and so on. The bound l.size()/8 is read again
	 * after each insert. For 24 items, k=1 inserts at 8 (size 25), k=2 inserts at 16 (size 26),
	 * and k=3 is not below 26/8=3, giving two markers. The wrapper writes through to data.
	 */
	private synchronized void loadAdViews(List<HashMap<String, String>> data) {
		if (data == null) {
			return;
		}

		List<HashMap<String, String>> l = Collections.synchronizedList(data);

		Iterator<?> iter = l.listIterator();
		while (iter.hasNext()) {
			Map<?, ?> item = (Map<?, ?>) iter.next();
			if (item.containsKey("ViewType")) {
				iter.remove();
			}
		}

		for (int k = 1; k < (l.size() / 8); k++) {
			String viewType = UUID.randomUUID().toString() + "-" + index;
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("ViewType", viewType);
			m.put("AdsIndex", k + "");
			l.add(8 * k, m);
			index++;
		}


	}


	/**
	 * Lists each circle member as the user plus an install count. Gson leaves JSON numbers as
	 * Double in untyped maps, hence the Number cast. Null data does nothing, and empty data shows
	 * a notice.
	 */
	private void loadUserCircle(List<?> data) {
		if (data == null) {
			return;
		}
		if (data.isEmpty()) {
			Utils.showInfo(mContext, R.string.circle_empty);
			return;
		}
		String[] rows = new String[data.size()];
		for (int i = 0; i < rows.length; i++) {
			Map<?, ?> entry = (Map<?, ?>) data.get(i);
			rows[i] = entry.get("user") + " - " + getString(R.string.share_installs, ((Number) entry.get("installs")).intValue());
		}
		new AlertDialog.Builder(mContext).setTitle(R.string.user_circle).setItems(rows, null).show();
	}

	private void loadShares(List<?> data) {
		if (data == null) {
			return;
		}

		// Reversing the shared list in place keeps the adapter and mSharePayload in the same order
		// for positions.
		Collections.reverse(data);
		mShareAdapter = new ShareAdapter(this, data, this);
		mListView.setAdapter(mShareAdapter);

	}

	/**
	 * With a complete selection, the share's layout size, settings and background URL overwrite
	 * the user's Settings before SettingsActivity opens; without one, it opens on the current
	 * settings. CLEAR_TOP reuses a SettingsActivity already on the stack.
	 */
	public void loadSettings() {

		if (mLastShareSettings != null && mSelectetWidgetBackgroundUrl != null && mSelecterWidgetSettings != null) {
			mSettings.setLargeLayout(mSelecterWidgetSettings.isLargeLayout());
			mSettings.parseShareSettingsJson(mLastShareSettings);
			mSettings.saveBackgroundUrl(mSelectetWidgetBackgroundUrl);
		}
		Intent activityIntent = new Intent(getBaseContext(), SettingsActivity.class);
		activityIntent.putExtra("appWidgetId", mAppWidgetId);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(activityIntent);

	}

	@Override
	public void onBackPressed() {
		progressDialog.hide();
		super.onBackPressed();
	}

	@Override
	public void onShareClick(int position) {
		if (mSharePayload == null) {
			return;
		}

		sendPrivateIntMessage(MSG_SHARE_ITEM_SEL, position);
	}

	/**
	 * Fetches the share list: the DATA list in the server's JSON replaces mSharePayload, while a
	 * null response, missing DATA or malformed JSON keeps the previous list. onPostExecute shows
	 * it and closes the loading dialog, ignoring an IllegalArgumentException from dismiss.
	 */
	private class GrabShares extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			String result = RemoteAgent.pullShares(mContext);
			Map<?, ?> payload;

			if (result != null) {
				Gson gson = new Gson();
				try {
					payload = gson.fromJson(result, HashMap.class);
					if (payload != null && payload.containsKey("DATA")) {
						mSharePayload = (List<?>) payload.get("DATA");
					}
				} catch (JsonSyntaxException jse) {

				}
			}

			return 0;

		}

		@Override
		protected void onPreExecute() {
			progressDialog.showMessage(getString(R.string.loading));
		}

		@Override
		protected void onPostExecute(Integer result) {

			loadShares(mSharePayload);

			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {

			}
		}

	}

	/**
	 * Same request pattern for the user's circle, but the list stays in this task; a null list
	 * means loadUserCircle shows nothing.
	 */
	private class GrabCircle extends AsyncTask<String, Integer, Integer> {

		List payload = null;

		@Override
		protected Integer doInBackground(String... params) {

			String result = RemoteAgent.pullCircle(mContext);
			Map<?, ?> res;

			if (result != null) {
				Gson gson = new Gson();
				try {
					res = gson.fromJson(result, HashMap.class);
					if (res != null && res.containsKey("DATA")) {
						payload = (List<?>) res.get("DATA");
					}
				} catch (JsonSyntaxException jse) {

				}
			}

			return 0;

		}

		@Override
		protected void onPreExecute() {
			progressDialog.showMessage(getString(R.string.loading));
		}

		@Override
		protected void onPostExecute(Integer result) {

			progressDialog.dismiss();
			loadUserCircle(payload);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}
}
