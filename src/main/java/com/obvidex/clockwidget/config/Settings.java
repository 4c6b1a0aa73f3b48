/*
 * Keeps the clock widget's configuration in a SharedPreferences file, caches weather data parsed
 * from JSON, and manages background slides stored in a greenDAO database. Getters fall back to a
 * default when a key is absent, and most setters write through one shared editor and commit at
 * once. Cached weather JSON flows from updateWeatherFromLocal through setLocalWeatherFromHourly
 * and setCurrentWeather into setCurrentConditions, which writes the single values that getTemp,
 * getFeelsLike and getWindSpeed read back in the chosen unit. When the slideshow is on,
 * getBackgroundUrl asks getBackgroundIndex for the current slide, and that call advances the index
 * once enough minutes have passed. getShareSettingsJson and parseShareSettingsJson export and
 * import most visual settings as one JSON map, and the static DaoSession opened by the
 * single-argument constructor is reused by every later instance.
 */
package com.obvidex.clockwidget.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.obvidex.clockwidget.BuildConfig;
import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.models.WeatherAsset;
import com.obvidex.clockwidget.models.db.DaoMaster;
import com.obvidex.clockwidget.models.db.DaoSession;
import com.obvidex.clockwidget.models.db.Slide;
import com.obvidex.clockwidget.models.db.SlideDao;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.obvidex.clockwidget.utils.DateUtil;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;

/**
 * Each instance wraps one preferences file, either the shared one or a per-widget one, and reads
 * from and writes to it directly, so two instances on the same file see each other's committed
 * values.
 */
public class Settings {
	/**
	 * Cached by getInstance; the context passed on the first call is the one kept until destroy
	 * clears this field.
	 */
	public static Settings mInstance = null;

	private SharedPreferences appSharedPrefs;
	/**
	 * Obtained once and reused for every write; each put is followed by commit, which writes
	 * synchronously and returns whether the write succeeded.
	 */
	private SharedPreferences.Editor prefsEditor;
	Context mContext;

	/**
	 * Scale factors for the time text; getTimeFontSize falls back to FNT_SIZE_1 when nothing is
	 * stored.
	 */
	public static final float FNT_SIZE_1 = 1.0f;
	public static final float FNT_SIZE_2 = 1.2f;
	public static final float FNT_SIZE_3 = 1.3f;
	public static final float FNT_SIZE_4 = 1.4f;
	/**
	 * Scale factors for the date text; getDateFontSize falls back to DATE_FNT_SIZE_2.
	 */
	public static final float DATE_FNT_SIZE_1 = 0.8f;
	public static final float DATE_FNT_SIZE_2 = 0.9f;
	public static final float DATE_FNT_SIZE_3 = 1.0f;
	public static final float DATE_FNT_SIZE_4 = 1.1f;
	/**
	 * Scale factors for the temperature text; getTempFontSize falls back to TEMP_FNT_SIZE_2.
	 */
	public static final float TEMP_FNT_SIZE_01 = 0.4f;
	public static final float TEMP_FNT_SIZE_1 = 0.6f;
	public static final float TEMP_FNT_SIZE_2 = 0.9f;
	public static final float TEMP_FNT_SIZE_3 = 1.2f;
	public static final float TEMP_FNT_SIZE_4 = 1.7f;
	/**
	 * Values stored by setTimeFormat; getTimeFormat returns FMT_SYSTEM when none is stored.
	 */
	public static final int FMT_SYSTEM = 0;
	public static final int FMT_12 = 1;
	public static final int FMT_24 = 2;

	/**
	 * The per-widget constructor appends "_" plus the widget name, so each named widget gets its
	 * own file next to this one.
	 */
	private static final String APP_SHARED_PREFS = "com.obvidex.clockwidget.com_preferences";
	private static final int PaddingOffset = 5;
	
	public static final String WIDGET_WORKER = "WIDGET_WORKER";
	static final String TAG = "Settings";
	public static int lastUpdateMin = 0;
	public static final int CLOCK_TYPE_DIGITAL = 1;
	public static final int CLOCK_TYPE_ANALOG = 2;
	/**
	 * The two rects are static and never persisted, so every instance shares them and they start
	 * as null again in a new process.
	 */
	private static Rect mTimeWidgetBound = null;
	private static Rect mTimeWidgetPosition = null;
	/**
	 * Static so the database is opened once per process; both the single-argument constructor and
	 * getSlideDao read it.
	 */
	private static DaoSession daoSession = null;
	
	
	public static String dateFormat = "EEE, MMM d";
	public static String timeFormat = "k:mm";
	public static String timeFormat24 = "kk:mm";
	public static int dateTextSize = 18;
	public static int timeTextSize = 60;
	
	/**
	 * Lazily creates the shared instance; later calls return it unchanged, whatever context they
	 * pass.
	 */
	public static Settings getInstance(Context ctx) {
		if (mInstance == null)
			mInstance = new Settings(ctx);
		return mInstance;
	}
	/**
	 * After this, the next getInstance call builds a fresh instance with the context it receives;
	 * the static DaoSession is not touched.
	 */
	public static void destroy() {
		mInstance = null;
	}
    ImageLoader mImageLoader;
	/**
	 * Opens the shared preferences file, the slide database if it is not open yet, and an image
	 * loader for saveBmp.
	 */
	public Settings(Context context) {
		mContext =  context;
		appSharedPrefs = mContext.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();

		try {
			// Only the first construction in a process opens the database; later instances just
			// take the DAO from the existing session.
			if(daoSession == null) {
				// The value returned here is not kept, and the helper below is given no key.
				SQLiteDatabase.getBytes(("uesdbggfasa").toCharArray());

				// greenDAO's DevOpenHelper creates the named database on first use and drops and
				// recreates its tables when the schema version changes.
				DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "clockwidgets-db");
				Database db = helper.getWritableDb();
				daoSession = new DaoMaster(db).newSession();
			}
			// Left null when opening failed, in which case getBackgroundCount and getSlideList
			// report no slides.
			if(daoSession != null) {
				mSlideDao = daoSession.getSlideDao();
			}
		}catch (Exception e) {
			// database is optional; slide features stay disabled
		}
		// Created after the database block so it exists even when opening the database threw.
		mImageLoader = new ImageLoader(mContext);
		
		
	}

	/**
	 * The per-widget variant opens only its own preferences file; mSlideDao and mImageLoader stay
	 * null, so saveBmp returns null and the slide methods rely on getSlideDao finding a session
	 * opened elsewhere.
	 */
	public Settings(Context context, String widgetName) {
		mContext =  context;
		appSharedPrefs = mContext.getSharedPreferences(APP_SHARED_PREFS + "_" + widgetName, Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();

	}

	/**
	 * Base URL that replaces the host a caller names ("http://host/"). Unset, the caller's own
	 * host stays; a run or test points every server at one base. Kept apart from the widget
	 * settings, so a reset keeps it.
	 */
	public String getServerUrl(String host) {
		return mContext.getSharedPreferences("server", Context.MODE_PRIVATE).getString("ServerUrl", host);
	}

	public void setServerUrl(String url) {
		// Android treats putString with null as a removal, so passing null makes getServerUrl
		// return the caller's host again.
		mContext.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("ServerUrl", url).commit();
	}

	public void setLastAppWidgetId(int appWidgetId) {
		prefsEditor.putInt("LastAppWidgetId", appWidgetId);
		prefsEditor.commit();
	}
	
	/**
	 * -1 is returned when no widget id has been recorded.
	 */
	public int getLastAppWidgetId() {
		return appSharedPrefs.getInt("LastAppWidgetId", -1);
	}

	/**
	 * Stores the ids as a comma list with a trailing comma plus a separate count; [7, 12] becomes
	 * "7,12," with size 2, an empty array stores "" with size 0, and null leaves both keys
	 * unchanged.
	 */
	public void setAppWidgetId(int[] appWidgetIds) {	
		if ( appWidgetIds == null) return;
		StringBuilder widgetIdsString = new StringBuilder();
		prefsEditor.putInt("AppWidgetId_size", appWidgetIds.length);
		for (int i = 0; i < appWidgetIds.length; i++) {
			widgetIdsString.append(appWidgetIds[i]).append(",");
		}
		prefsEditor.putString("AppWidgetId", widgetIdsString.toString());
		prefsEditor.commit();
	}

	/**
	 * The array length comes from the stored count rather than from the token count;
	 * StringTokenizer skips the empty token after the trailing comma.
	 */
	public int[] getAppWidgetId() {
		String appWidgetIdsString = appSharedPrefs.getString("AppWidgetId", "");
		StringTokenizer stringTokenizer = new StringTokenizer(
				appWidgetIdsString, ",");
		int size = appSharedPrefs.getInt("AppWidgetId_size", 0);
		int[] appWidgetIds = new int[size];
		for (int i = 0; i < appWidgetIds.length; i++) {
			try{
			// If there are fewer tokens than the count, or a token is not a number, the loop stops
			// and the rest stay 0; size 3 with "7,12," gives [7, 12, 0].
			appWidgetIds[i] = Integer.parseInt(stringTokenizer.nextToken());
			}catch (Exception e) {
				break;
			}
		}
		return appWidgetIds;
	}

	public void setWidgetLayout(int layoutId) {
		prefsEditor.putInt("WidgetLayout", layoutId);
		prefsEditor.commit();
	}

	public int getWidgetLayout() {
		return appSharedPrefs.getInt("WidgetLayout", R.layout.widget);
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	/**
	 * Background, layout and the placed widget (its id and update action) are read before clear()
	 * and written back afterwards. saveBackgroundUrl also leaves the slideshow off.
	 */
	public void resetSetting(){
		// Everything worth keeping is read before the clear; when the slideshow is on,
		// getBackgroundUrl returns the current slide, so that slide becomes the single background
		// afterwards.
		String backgroundUrl = getBackgroundUrl();
		boolean isLarge = isLargeLayout();
		String updateAction = getUpdateAction();
		int widgetId = getLastAppWidgetId();
		prefsEditor.clear();
		prefsEditor.commit();
		saveBackgroundUrl(backgroundUrl);
		// setUpdateAction also derives LargeLayout from the action, so setLargeLayout must run
		// after it to restore the captured value.
		setUpdateAction(updateAction);
		setLargeLayout(isLarge);
		setLastAppWidgetId(widgetId);
	}
	/**
	 * Unlike resetSetting this keeps nothing, so afterwards the widget id reads -1 and the layout
	 * reads as large, the default.
	 */
	public void reinitSetting(){
		prefsEditor.clear();
		prefsEditor.commit();
	}
	public void setTimeFont(String timeFont){	
		prefsEditor.putString("timeFont", timeFont);
		prefsEditor.commit();
	}

	public String getTimeFont(){
		String font = appSharedPrefs.getString("timeFont", "Clockopia.ttf");
		// Stored values may carry an asset folder prefix; "fonts/Clockopia.ttf" comes back as
		// "Clockopia.ttf".
		return font.replace("fonts/", "");
	}

	public void setTimeFormat(int timeFormat){		
		prefsEditor.putInt("timeFormat", timeFormat);
		prefsEditor.commit();
	}

	public int getTimeFormat(){		
		return appSharedPrefs.getInt("timeFormat", FMT_SYSTEM);
	}

	public void setTimeFontSize(float value) {
		prefsEditor.putFloat("TimeFontSize", value);
		prefsEditor.commit();
	}
	public float getTimeFontSize() {
		return appSharedPrefs.getFloat("TimeFontSize", FNT_SIZE_1);
	}

	public void setDateFontSize(float value) {
		prefsEditor.putFloat("DateFontSize", value);
		prefsEditor.commit();
	}
	public float getDateFontSize() {
		return appSharedPrefs.getFloat("DateFontSize", DATE_FNT_SIZE_2);
	}			

	public void setTempFontSize(float value) {
		prefsEditor.putFloat("TempFontSize", value);
		prefsEditor.commit();
	}
	public float getTempFontSize() {
		return appSharedPrefs.getFloat("TempFontSize", TEMP_FNT_SIZE_2);
	}

	public void setDateFormat(String df){		
		prefsEditor.putString("dateFormat", df);
		prefsEditor.commit();
	}
	/**
	 * Builds a key of country then language, so the en-US locale gives "US_en"; a format from
	 * Config.FORMATS for that key replaces Config.DEFAULT_FORMAT, and a stored user format
	 * overrides both.
	 */
	public String getDateFormat(){
		Locale locale = mContext.getResources().getConfiguration().locale;
		String country = locale.getCountry();		
		String code = country + "_" + locale.getLanguage();		
		
		String defaultFormat = Config.DEFAULT_FORMAT;
		
		if (Config.FORMATS.containsKey(code)) {
			defaultFormat = Config.FORMATS.get(code);
		}		
		return appSharedPrefs.getString("dateFormat", defaultFormat);
	}


	public void setLeadingZero(Boolean leadingZero){
		prefsEditor.putBoolean("LeadingZero", leadingZero);
		prefsEditor.commit();
	}
	public boolean hasLeadingZero(){
		return appSharedPrefs.getBoolean("LeadingZero", true);
	}


	public void setShowAmPm(Boolean showAmPm)
	{
		prefsEditor.putBoolean("ShowAmPm", showAmPm);
		prefsEditor.commit();
	}
	public boolean shouldShowAmPm()
	{
		return appSharedPrefs.getBoolean("ShowAmPm", false);
	}

	public void setShowEmpty(Boolean showEmpty)
	{
		prefsEditor.putBoolean("ShowEmpty", showEmpty);
		prefsEditor.commit();
	}
	public boolean shouldShowEmpty()
	{
		return appSharedPrefs.getBoolean("ShowEmpty", false);
	}
	public void setShowBatteryLevel(Boolean flag)
	{
		prefsEditor.putBoolean("ShowBatteryLevel", flag);
		prefsEditor.commit();
	}
	public boolean shouldShowBatteryLevel()
	{
		return appSharedPrefs.getBoolean("ShowBatteryLevel", false);
	}

	public void setApplyFontToAll(Boolean applyFontToAll)
	{
		prefsEditor.putBoolean("ApplyFontToAll", applyFontToAll);
		prefsEditor.commit();
	}
	public boolean shouldApplyFontToAll()
	{
		return appSharedPrefs.getBoolean("ApplyFontToAll", false);
	}
	
	public void setShowCity(Boolean showCity)
	{
		prefsEditor.putBoolean("ShowCity", showCity);
		prefsEditor.commit();
	}
	public boolean shouldShowCity()
	{
		return appSharedPrefs.getBoolean("ShowCity", true);
	}
	
	public void setShowDate(Boolean showDate)
	{
		prefsEditor.putBoolean("ShowDate", showDate);
		prefsEditor.commit();
	}

	public void setLastMessage(String lastMessage)
	{
		prefsEditor.putString("LastMessage", lastMessage);
		prefsEditor.commit();
	}
	
	public String getLastMessage()
	{
		return appSharedPrefs.getString("LastMessage", "");
	}
	public void setLastMessageDate(long lastMessageDate)
	{
		prefsEditor.putLong("LastMessageDate", lastMessageDate);
		prefsEditor.commit();
	}
	
	/**
	 * With nothing stored, the default is five days in the past (432,000,000 ms, which still fits
	 * in an int), so shouldShowMessage is false until a message date is saved.
	 */
	public long getLastMessageDate()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		return appSharedPrefs.getLong("LastMessageDate", now - 1000*60*60*24*5);
	}
	
	/**
	 * Whole hours since the last message date, truncated by integer division: 23 h 59 min gives 23
	 * and true, exactly 24 h gives false, and a date in the future gives a negative value and
	 * true.
	 */
	public boolean shouldShowMessage()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		long last = getLastMessageDate();
		long diff = (now - last)/(1000*60*60);
		
		return diff < 24;
	}
	
	public boolean shouldShowDate()
	{
		return appSharedPrefs.getBoolean("ShowDate", true);
	}

	public void setGlossyEffect(Boolean glossy)
	{
		prefsEditor.putBoolean("GlossyEffect", glossy);
		prefsEditor.commit();
	}
	public boolean hasGlossyEffect()
	{
		return appSharedPrefs.getBoolean("GlossyEffect", false);
	}

	public void setGrayScaleEffect(Boolean grayScale)
	{
		prefsEditor.putBoolean("GrayScale", grayScale);
		prefsEditor.commit();
	}
	public boolean hasGrayScaleEffect()
	{
		return appSharedPrefs.getBoolean("GrayScale", false);
	}

	public void setVintage1Effect(Boolean vintage)
	{
		prefsEditor.putBoolean("Vintage1Effect", vintage);
		prefsEditor.commit();
	}
	public boolean hasVintage1Effect()
	{
		return appSharedPrefs.getBoolean("Vintage1Effect", false);
	}

	public void setVintage2Effect(Boolean vintage)
	{
		prefsEditor.putBoolean("Vintage2Effect", vintage);
		prefsEditor.commit();
	}
	public boolean hasVintage2Effect()
	{
		return appSharedPrefs.getBoolean("Vintage2Effect", false);
	}

	public void setRunActionOnclick(Boolean flag){
		prefsEditor.putBoolean("RunActionOnclick", flag);
		prefsEditor.commit();
	}
	public boolean shouldRunActionOnclick() {
		return appSharedPrefs.getBoolean("RunActionOnclick", true);
	}

	public void setRunAlarmOnclick(Boolean flag){				
		prefsEditor.putBoolean("RunAlarmOnclick", flag);
		prefsEditor.commit();
	}
	public boolean shouldRunAlarmOnclick() {
		return appSharedPrefs.getBoolean("RunAlarmOnclick", true);
	}

	public void setRunPackageName(String packageName){
		prefsEditor.putString("RunPackageName", packageName);
		prefsEditor.commit();
	}
	public String getRunPackageName(){
		// Null when no app was chosen; the class name below defaults to null the same way.
		return appSharedPrefs.getString("RunPackageName", null);
	}

	public void setRunClassName(String className){
		prefsEditor.putString("RunClassName", className);
		prefsEditor.commit();
	}
	public String getRunClassName(){
		return appSharedPrefs.getString("RunClassName", null);
	}

	public void setFontColor(int color)
	{
		prefsEditor.putInt("fontColor", color);
		prefsEditor.commit();

	}
	public int getFontColor()
	{
		return appSharedPrefs.getInt("fontColor", Color.WHITE);
	}

	public void setAlpha(int progress)
	{
		prefsEditor.putInt("alphaChannel", progress);
		prefsEditor.commit();

	}
	public int getAlpha()
	{	
		// Default 255, so text starts fully opaque; the background alpha below starts at 0.
		return appSharedPrefs.getInt("alphaChannel", 255);
	}

	public void setBGAlpha(int progress)
	{
		prefsEditor.putInt("BGAlphaChannel", progress);
		prefsEditor.commit();

	}
	public int getBGAlpha()
	{	
		return appSharedPrefs.getInt("BGAlphaChannel", 0);
	}


	public void setShadow(boolean apply)
	{
		prefsEditor.putBoolean("shadow", apply);
		prefsEditor.commit();

	}
	public boolean hasShadow()
	{
		return appSharedPrefs.getBoolean("shadow", true);
	}

	public void setBorder(boolean apply)
	{
		prefsEditor.putBoolean("WithBorder", apply);
		prefsEditor.commit();

	}
	public boolean hasBorder()
	{
		return appSharedPrefs.getBoolean("WithBorder", false);
	}

	/**
	 * Speed is in minutes and is clamped to at least 1, so 0 or -5 are stored as 1;
	 * getBackgroundIndex compares it against the minutes since the last slide change.
	 */
	public void setSlideshowSpeed(int speed)
	{
		prefsEditor.putInt("SlideshowSpeed", Math.max(1, speed));
		prefsEditor.commit();

	}
	public int getSlideshowSpeed()
	{
		return appSharedPrefs.getInt("SlideshowSpeed", 15);	
	}
	
	public void setCouponEmail(String email) {
		prefsEditor.putString("email", email);
		prefsEditor.commit();
	}
	/**
	 * Resolution order is the stored value, then the address from Utils.getEmailAdress, then a
	 * synthetic address built from the ANDROID_ID; if all are empty the empty or null value is
	 * returned as is.
	 */
	public String getUserEmail() {
		String UserEmail = appSharedPrefs.getString("UserEmail", Utils.getEmailAdress(mContext));
		if ( UserEmail == null || UserEmail.equals(""))
		{
			String deviceId = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if ( deviceId == null || deviceId.equals("")) 
				return UserEmail;
			else
				return deviceId + "@gmail.com";
		}
		return UserEmail;
	}
	public void setUserEmail(String userEmail) {
		prefsEditor.putString("UserEmail", userEmail);
		prefsEditor.commit();
	}
	public String getCouponEmail() {
		return appSharedPrefs.getString("email", "");
	}
	
	public void setCouponItems(String items) {
		prefsEditor.putString("CouponItems", items);
		prefsEditor.commit();
	}
	public String getCouponItems() {		
		// Defaults to an empty JSON array, so getCItemsList yields an empty list instead of null.
		return appSharedPrefs.getString("CouponItems", "[]");
	}	
	
	@SuppressLint("NewApi")
	public ArrayList<String> getCItemsList() {				
		Gson gson = new Gson();
		String array = getCouponItems();
		
		if(array != null && !array.equals("")) {
			return gson.fromJson(array, ArrayList.class);		
		} 
		return null;

	}
	@SuppressLint("NewApi")
	public boolean isCItem(String itemCode) {		
		ArrayList<String> items = this.getCItemsList();
		if ((items != null) && (itemCode != null && (!itemCode.equals("")))){
			
			if (items.contains(Utils.getCItem(itemCode))) {
				return true;
			}
		} 
		return false;
	}
	public String getCategories(){
		// Default category JSON returned until setCategories stores another string.
		return appSharedPrefs.getString("Categories", "{\"categories\":[{\"code\":\"00\",\"name\":\"Premium\",\"type\":\"1\" },{\"code\":\"01\",\"name\":\"Top rated\",\"type\":\"0\" },{\"code\":\"02\",\"name\":\"Animals\",\"type\":\"0\" },{\"code\":\"03\",\"name\":\"Vehicles\",\"type\":\"0\" },{\"code\":\"04\",\"name\":\"Lifestyle\",\"type\":\"0\" },{\"code\":\"05\",\"name\":\"Music\",\"type\":\"0\" },{\"code\":\"06\",\"name\":\"Nature\",\"type\":\"0\" },{\"code\":\"07\",\"name\":\"Other\",\"type\":\"0\" },{\"code\":\"08\",\"name\":\"Religion\",\"type\":\"0\" },{\"code\":\"09\",\"name\":\"Sport\",\"type\":\"0\" },{\"code\":\"10\",\"name\":\"Abstract\",\"type\":\"0\" },]}");
	}
	public void setCategories(String categories){
		prefsEditor.putString("Categories", categories);
		prefsEditor.commit();		
	}
	public String getCode(){
		// The default "06" matches the Nature entry in the default category list.
		return appSharedPrefs.getString("Code", "06");
	}
	public void setCode(String code){
		prefsEditor.putString("Code", code);
		prefsEditor.commit();		
	}

	/**
	 * Runs the city weather search on an AsyncTask worker thread for the current default city;
	 * nothing is returned to the caller.
	 */
	public void updateWeather() {
		new AsyncTask<Void, Void, Void>() {
			LinkedTreeMap<?, ?> localWeather = null;
			@Override
			protected Void doInBackground(Void... params) {
				
				Manager.getInstance(mContext).searchCityWeatherAsset(
						getWeatherCity());				
				return null;

			}		

		}.execute();
	}
	/**
	 * Reapplies the cached JSON of the default city on a worker thread; with no default city the
	 * JSON is null, Gson returns null, and setLocalWeatherFromHourly returns without writing.
	 */
	public void updateWeatherFromLocal() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				LinkedTreeMap<?, ?> localWeather = null;
				Gson gson = new Gson();
				String json = getLastWeatherJsonData(getDefaultWeatherCity());

				localWeather = gson.fromJson(json, LinkedTreeMap.class);	
				setLocalWeatherFromHourly(localWeather);
				return null;
			}
		}.execute();
	}

	public void setCity1(String city) {
		prefsEditor.putString("WeatherCity1", city);
		prefsEditor.commit();		
	} 
	
	public String getCity1() {
		// Falls back to the default weather city; cities 2 and 3 fall back to an empty string.
		return  appSharedPrefs.getString("WeatherCity1", getWeatherCity());
	}
	public void setCity2(String city) {
		prefsEditor.putString("WeatherCity2", city);
		prefsEditor.commit();		
		
	}
	public String getCity2() {
		return  appSharedPrefs.getString("WeatherCity2", "");
	}
	public void setCity3(String city) {
		prefsEditor.putString("WeatherCity3", city);
		prefsEditor.commit();		
		
	}
	
	public String getCity3() {
		return  appSharedPrefs.getString("WeatherCity3", "");
	}
	
	/**
	 * Null data is ignored; otherwise the hour of this write is also stamped through
	 * setLastWeatherUpdateTime, as the other JSON setters do.
	 */
	public void setLastWeatherCity1JsonData(String mCityJsonData) {
		if (mCityJsonData == null ) return;
		prefsEditor.putString("LastWeatherCity1JsonData", mCityJsonData);
		prefsEditor.commit();		
		setLastWeatherUpdateTime();
	} 

	public String getLastWeatherCity1JsonData() { 
		return appSharedPrefs.getString("LastWeatherCity1JsonData", "");		
	}
	
	public void setLastWeatherCity2JsonData(String mCityJsonData) {
		if (mCityJsonData == null ) return;
		prefsEditor.putString("LastWeatherCity2JsonData", mCityJsonData);
		prefsEditor.commit();		
		setLastWeatherUpdateTime();
	}

	public String getLastWeatherCity3JsonData() { 
		return  appSharedPrefs.getString("LastWeatherCity3JsonData", "");		 
	}
	
	public void setLastWeatherCity3JsonData(String mCityJsonData) {
		if (mCityJsonData == null ) return;
		prefsEditor.putString("LastWeatherCity3JsonData", mCityJsonData);
		prefsEditor.commit();		
		setLastWeatherUpdateTime();
	}

	public String getLastWeatherCity2JsonData() {
		return appSharedPrefs.getString("LastWeatherCity2JsonData", "");	
	
	}
	public String getWeatherCity() {
		return getDefaultWeatherCity();
	}
	/**
	 * Legacy single-city key, still read as the fallback for the default city.
	 */
	public String getOldWeatherCity() {
		return appSharedPrefs.getString("WeatherCity", "");
	}

	public void setWeatherCity(String city) {
		prefsEditor.putString("WeatherCity", city);
		prefsEditor.commit();
	}	
	
	public void setDefaultWeatherCity(String city) {
		prefsEditor.putString("DefaultWeatherCity", city);
		prefsEditor.commit();
	}	
	/**
	 * Falls back to the legacy WeatherCity key, so an install that stored only the old key still
	 * gets a default city.
	 */
	public String getDefaultWeatherCity() {
		return appSharedPrefs.getString("DefaultWeatherCity", getOldWeatherCity());
	}	
	
	/**
	 * Returns the saved cities with the default city first; the stored list keeps its own order,
	 * and only add and remove write the reordered list back.
	 */
	public List<String> getWeatherCityList() {
		String wCitiesList = appSharedPrefs.getString("WeatherCityList", "");
		List<String> list = null; 
		Gson gson = new Gson();
		String defaultCity = getDefaultWeatherCity();
		// On first use the list is seeded with the current city, if any, and saved at once, so
		// later calls take the JSON branch.
		if ( wCitiesList == null || wCitiesList.equals("")) {
			list = new ArrayList<String>();
			if (getWeatherCity() != null && !getWeatherCity().equals(""))
			list.add(getWeatherCity());
			saveWeatherCityList(list);
		}else {
			try {
				// Malformed JSON gives an empty list here, and that empty list is not saved.
				list = gson.fromJson(wCitiesList, new TypeToken<ArrayList<String>>() {}.getType());
			} catch (Exception e) {
				list = new ArrayList<String>();
			}
		}
		// default city first
		List<String> retList = new ArrayList<String>();
		if (defaultCity != null && !defaultCity.equals("")) {
			retList.add(defaultCity);
			// Removes only the first match, so ["Paris","Oslo"] with default "Oslo" comes back as
			// ["Oslo","Paris"]; the default is added even if it was missing from the saved list.
			list.remove(defaultCity);
			retList.addAll(list);
		} else if (list != null && !list.isEmpty()) {
			retList.addAll(list);
			if(!list.isEmpty())
			setDefaultWeatherCity(list.get(0));
		}
		
		return retList;
	}
	/**
	 * Null is saved as "[]" so the stored value always parses as a JSON array.
	 */
	private void saveWeatherCityList(List<String> list) {
		if (list == null) 
			list = new ArrayList<String>();
		Gson gson = new Gson();
		String saveList = gson.toJson(list,  new TypeToken<ArrayList<String>>() {}.getType());
		prefsEditor.putString("WeatherCityList", saveList);
		prefsEditor.commit();
	}
	/**
	 * Because getWeatherCityList puts the default first, removing the default promotes the next
	 * city. If the list becomes empty, the default is cleared.
	 */
	public void removeFromWeatherCity(String city) {
		// remove city from WeatherCityList
		if (city == null || city.equals("")) {
			return;
		}
		// The list comes back default-first, so the saved list is rewritten in that order even
		// when a city other than the default is removed.
		List<String> list = getWeatherCityList();
		list.remove(city);
		String defaultCity = getDefaultWeatherCity();
		if (defaultCity != null && defaultCity.equals(city)) {
			setDefaultWeatherCity(list.isEmpty() ? "" : list.get(0));
		}
	
		saveWeatherCityList(list);
	}
	/**
	 * Appends the city unless it is already present and saves the list default-first; the default
	 * city is not changed here, even when this is the first city, until the next
	 * getWeatherCityList call promotes it.
	 */
	public void addWeatherCity(String city) {
		// add city to WeatherCityList
		if (city == null || city.equals("")) {
			return;
		}
		List<String> list = getWeatherCityList();
		if (!list.contains(city)) {
			list.add(city);
		}
		saveWeatherCityList(list);
	}

	//WeatherCityUrl
	public String getWeatherCityUrl() {
		return  appSharedPrefs.getString("WeatherCityUrl", "");
	}

	public void setWeatherCityUrl(String cityUrl) {
		prefsEditor.putString("WeatherCityUrl", cityUrl);
		prefsEditor.commit();		
	}

	public void setDefaultWeatherCityUrl(String cityUrl) {
		prefsEditor.putString("DefaultWeatherCityUrl", cityUrl);
		prefsEditor.commit();		
	}	

	public void setLastWeatherJsonData(String mCityJsonData) {
		if (mCityJsonData == null ) return;
		prefsEditor.putString("LastWeatherJsonData", mCityJsonData);
		prefsEditor.commit();		
		setLastWeatherUpdateTime();
	}

	/**
	 * Returns null for an empty city; a city with no cached JSON reads "", for which Gson returns
	 * null.
	 */
	public WeatherAsset getLastWeatherJsonAssets(String city) {
		if (city == null || city.equals("")) return null;
		String json = getLastWeatherJsonData(city);
		Gson gson = new Gson();
		return gson.fromJson(json, WeatherAsset.class);
	}
	
	/**
	 * Cached JSON is keyed by the SHA-1 of the city name, so names that differ only in case or
	 * spacing get separate entries.
	 */
	public String getLastWeatherJsonData(String city) {
		if (city == null || city.equals("")) return null;
		return  appSharedPrefs.getString("LastWeatherJsonData_" + Utils.getSHA1(city), "");	
	}
	/**
	 * The per-city value is written even when the JSON is null, which Android treats as removing
	 * the entry; the update hour is stamped either way.
	 */
	public void setLastWeatherJsonData(String city, String mCityJsonData) {
		if (city == null || city.equals("")) return ;
		prefsEditor.putString("LastWeatherJsonData_" + Utils.getSHA1(city), mCityJsonData);
		prefsEditor.commit();		
		setLastWeatherUpdateTime();
	}
	
	public String getLastWeatherJsonData() {
		return  appSharedPrefs.getString("LastWeatherJsonData", "");	
	}
	
	/**
	 * Stores the hour followed by "00" with no zero padding: 9 o'clock gives "900" and 21 o'clock
	 * gives "2100"; "000" is returned before any update.
	 */
	public void setLastWeatherUpdateTime() {
		Calendar todayCal = Calendar.getInstance();
		int hour = todayCal.get(Calendar.HOUR_OF_DAY);
		prefsEditor.putString("LastWeatherUpdateTime", hour + "00");
		prefsEditor.commit();		
	}
	
	public String getLastWeatherUpdateTime() {
		return appSharedPrefs.getString("LastWeatherUpdateTime", "000");	
	}
	
	//LastWeatherUpdate
	
	public void setLastWeatherUpdate() {
		// Stores the full timestamp in the same pattern that parseDate reads back inside
		// shouldUpdateWeather.
		String todayDate = getTodayDate();
		prefsEditor.putString("LastWeatherUpdate", todayDate);
		prefsEditor.commit();
	}	
	
	public String getLastWeatherUpdate(){
		return appSharedPrefs.getString("LastWeatherUpdate", "");
	}
	/**
	 * Stores HOUR_OF_DAY followed by the two-digit minute, so "10:30 PM" is stored as "2230" and
	 * "10:05 AM" as "1005", on the same scale as hourly times. Locale.US is fixed so "AM"/"PM"
	 * parse regardless of the device language. On a parse failure the previous value stays.
	 */
	public void setObservationIimeHours(String time){
		int hour = 0;
		String minute = "";
		SimpleDateFormat sdf = new SimpleDateFormat(
				"hh:mm a", Locale.US); // 10:00 AM
		Date date;
		try {
			// Only a time of day is parsed; the date part falls on the formatter's base date, and
			// just the hour and minute are read from it.
			date = sdf.parse(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE));
			
		} catch (ParseException e) {
			return;
		}
		prefsEditor.putString("ObservationIimeHours", hour + minute);
		prefsEditor.commit();
	}
	public String getObservationIimeHours(){
		return appSharedPrefs.getString("ObservationIimeHours", "0");
	}
	/**
	 * The raw string is stored even when it fails to parse; in that case the derived hours keep
	 * their previous value.
	 */
	public void setObservationIime(String time){
		prefsEditor.putString("ObservationIime", time);
		prefsEditor.commit();
		setObservationIimeHours(time);
	}	
	
	public String getObservationIime(){
		return appSharedPrefs.getString("ObservationIime", "");
	}
	/**
	 * Empty when no default city is set; otherwise the per-city value in the unit chosen by
	 * isTempFormatCelsius.
	 */
	public String getTemp(){
		String defaultCity = getDefaultWeatherCity();
		if (defaultCity == null || defaultCity.equals("") ) return "";
		return this.getTemp(defaultCity);
	}
	public String getTemp(String city){
		if (isTempFormatCelsius()){
			return getTempC(city);
		}else {
			return getTempF(city);
		}
	}
	
	public void setTempC(String temp_c){
		prefsEditor.putString("TempC", temp_c);
		prefsEditor.commit();
	}	
	public void setTempC(String city, String temp_c){
		// Per-city values are keyed by the SHA-1 of the city, matching getTempC(city); the getTemp
		// call below reads only and its result is not used.
		prefsEditor.putString("TempC_" + Utils.getSHA1(city), temp_c);
		prefsEditor.commit();
		getTemp(city);
	}	
	
	public String getTempC(String city){
		return appSharedPrefs.getString("TempC_" + Utils.getSHA1(city), "");
	}
	public String getTempC(){
		return appSharedPrefs.getString("TempC", "");
	}
	
	/**
	 * Converts to whole Celsius for the unkeyed TempC: 75 gives 43 / 1.8 = 23.9 and then 23, while
	 * 30 gives -1.1 and then -1 because intValue truncates toward zero. Input that is not an
	 * integer, such as "75.5", skips the conversion but is still stored as TempF.
	 */
	public void setTempF(String temp_f){
		//Convert to C
		try {
			this.setTempC("" + Float.valueOf((float) ((Integer.parseInt(temp_f) - 32)/1.8)).intValue());
		} catch (NumberFormatException e) {
		}
		prefsEditor.putString("TempF", temp_f);
		prefsEditor.commit();
	}
	/**
	 * Only the Fahrenheit value is stored per city here; the converted Celsius value goes to the
	 * unkeyed TempC entry.
	 */
	public void setTempF(String city, String temp_f){
		//Convert to C
		try {
			this.setTempC("" + Float.valueOf((float) ((Integer.parseInt(temp_f) - 32)/1.8)).intValue());
		} catch (NumberFormatException e) {
		}
		prefsEditor.putString("TempF_" + Utils.getSHA1(city), temp_f);
		prefsEditor.commit();
	}
	public String getTempF(String city){
		return appSharedPrefs.getString("TempF_" + Utils.getSHA1(city), "");
	}

	public String getTempF(){
		return appSharedPrefs.getString("TempF", "");
	}

	public void setWeatherCode(String weather_code){
		prefsEditor.putString("WeatherCode", weather_code);
		prefsEditor.commit();
	}

	public void setWeatherCode(String city, String weather_code){
		// Per-city weather codes use the raw city name in the key, while temperatures use its
		// SHA-1.
		prefsEditor.putString("WeatherCode_" + city, weather_code);
		prefsEditor.commit();
	}
	
	public String getOldWeatherCode(){
		// Unkeyed code with a fixed default, used as the fallback for any city that has no code of
		// its own.
		return appSharedPrefs.getString("WeatherCode", "113");
	}
	
	/**
	 * Empty when no default city is set; otherwise the per-city code, or the unkeyed one.
	 */
	public String getWeatherCode(){
		String city = getDefaultWeatherCity();
		if (city == null || city.equals("")) return "";
		return getWeatherCode(city);
	}
	
	public String getWeatherCode(String city){
		return appSharedPrefs.getString("WeatherCode_" + city, getOldWeatherCode());
	}

	public void setHumidity(String humidity){
		prefsEditor.putString("Humidity", humidity);
		prefsEditor.commit();
	}
	public String getHumidity(){
		return appSharedPrefs.getString("Humidity", "");
	}

	public void setVisibility(String visibility){
		prefsEditor.putString("Visibility", visibility);
		prefsEditor.commit();
	}
	public String getVisibility(){
		return appSharedPrefs.getString("Visibility", "");
	}

	public void set(String s){
		prefsEditor.putString("", s);
		prefsEditor.commit();
	}
	public String get(){
		return appSharedPrefs.getString("", "");
	}
	
	public void setCloudcover(String cloudcover){
		prefsEditor.putString("Cloudcover", cloudcover);
		prefsEditor.commit();
	}
	public String getCloudcover(){
		return appSharedPrefs.getString("Cloudcover", "");
	}


	/**
	 * The unit follows the same Celsius preference as getTemp; max and min temperatures below
	 * switch the same way.
	 */
	public String getFeelsLike(){
		if (isTempFormatCelsius()){
			return getFeelsLikeC();
		}else {
			return getFeelsLikeF();
		}

	}
	public void setFeelsLikeC(String feelslike_c){
		prefsEditor.putString("FeelsLikeC", feelslike_c);
		prefsEditor.commit();
	}
	public String getFeelsLikeC(){
		return appSharedPrefs.getString("FeelsLikeC", "");
	}

	public void setFeelsLikeF(String feelslike_f){
		prefsEditor.putString("FeelsLikeF", feelslike_f);
		prefsEditor.commit();
	}
	public String getFeelsLikeF(){
		return appSharedPrefs.getString("FeelsLikeF", "");
	}

	
	public String getMaxtemp(){
		if (isTempFormatCelsius()){
			return getMaxtempC();
		}else {
			return getMaxtempF();
		}
	}
	public String getMintemp(){
		if (isTempFormatCelsius()){
			return getMintempC();
		}else {
			return getMintempF();
		}
		
	}

	public void setMaxtempC(String maxtemp_c){
		prefsEditor.putString("MaxtempC", maxtemp_c);
		prefsEditor.commit();
	}
	public String getMaxtempF(){
		return appSharedPrefs.getString("MaxtempF", "");
	}

	public void setMaxtempF(String maxtemp_f){
		prefsEditor.putString("MaxtempF", maxtemp_f);
		prefsEditor.commit();
	}
	public String getMaxtempC(){
		return appSharedPrefs.getString("MaxtempC", "");
	}
	
	public void setMintempC(String mintemp_c){
		prefsEditor.putString("MintempC", mintemp_c);
		prefsEditor.commit();
	}
	public String getMintempC(){
		return appSharedPrefs.getString("MintempC", "");
	}

	public void setMintempF(String mintemp_f){
		prefsEditor.putString("MintempF", mintemp_f);
		prefsEditor.commit();
	}
	public String getMintempF(){
		return appSharedPrefs.getString("MintempF", "");
	}

	public void setSunrise(String sunrise){
		prefsEditor.putString("Sunrise", sunrise);
		prefsEditor.commit();
	}

	/**
	 * Returns null when the stored string does not match "hh:mm a"; the Date carries only a time
	 * of day on the formatter's base date, and getSunriseDate works the same way.
	 */
	public Date getSunsetDate() {
		Date d = null;
		String s = getSunset();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		try {
			d = sdf.parse(s);
		} catch (ParseException e) {

		}
		return d;
	}

	public Date getSunriseDate() {
		Date d = null;
		String s = getSunrise();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		try {
			d = sdf.parse(s);
		} catch (ParseException e) {

		}
		return d;
	}

	public String getSunrise(){
		// Fixed fallback times used until a forecast for today supplies astronomy values.
		return appSharedPrefs.getString("Sunrise", "06:54 AM");
	}

	public void setSunset(String sunset){
		prefsEditor.putString("Sunset", sunset);
		prefsEditor.commit();
	}
	public String getSunset(){
		return appSharedPrefs.getString("Sunset", "07:49 PM");
	}

	public void setMoonrise(String moonrise){
		prefsEditor.putString("Moonrise", moonrise);
		prefsEditor.commit();
	}
	public String getMoonrise(){
		return appSharedPrefs.getString("Moonrise", "");
	}

	public void setMoonset(String moonset){
		prefsEditor.putString("Moonset", moonset);
		prefsEditor.commit();
	}
	public String getMoonset(){
		return appSharedPrefs.getString("Moonset", "");
	}

	/**
	 * Defaults to true, so getWindSpeed returns km/h until this is turned off.
	 */
	public boolean isSI() {
		return appSharedPrefs.getBoolean("SI", true);
	}
	public void setSI(boolean si) {
		prefsEditor.putBoolean("SI", si);
		prefsEditor.commit();
	}


	public String getWindSpeed() {
		if (isSI()){
			return getWindSpeedKM();
		}else {
			return getWindSpeedMiles();
		}
	}
	public void setWindSpeedKM(String windspeed){
		prefsEditor.putString("WindSpeedKM", windspeed);
		prefsEditor.commit();
	}
	public String getWindSpeedKM(){
		return appSharedPrefs.getString("WindSpeedKM", "");
	}

	public void setWindSpeedMiles(String windspeed){
		prefsEditor.putString("WindSpeedMiles", windspeed);
		prefsEditor.commit();
	}
	public String getWindSpeedMiles(){
		return appSharedPrefs.getString("WindSpeedMiles", "");
	}

	public void setPressure(String pressure){
		prefsEditor.putString("Pressure", pressure);
		prefsEditor.commit();
	}
	public String getPressure(){
		return appSharedPrefs.getString("Pressure", "");
	}

	public void setTempFormatCelsius(boolean celsius) {
		prefsEditor.putBoolean("TempFormatCelsius", celsius);
		prefsEditor.commit();
	}
	public boolean isTempFormatCelsius() {
		return appSharedPrefs.getBoolean("TempFormatCelsius", true);
	}

	public boolean shouldTryAgainUpdateWeather() {
		return appSharedPrefs.getBoolean("TryAgainUpdateWeather", false);
	}
	public void setTryAgainUpdateWeather(boolean tryagain) {
		prefsEditor.putBoolean("TryAgainUpdateWeather", tryagain);
		prefsEditor.commit();
	}

	/**
	 * Offline, it records a pending retry and says no; the first online call after that says yes
	 * and clears the flag; otherwise it compares with the last update stamp.
	 */
	public boolean shouldUpdateWeather() {
		if (!Utils.isConnected(mContext))
		{
			setTryAgainUpdateWeather(true);
			return false;
		}
		if (shouldTryAgainUpdateWeather()) {
			setTryAgainUpdateWeather(false);
			return true;
		}

		String lastWeatherUpdateTime = getLastWeatherUpdate();
		// The very first check stamps the current time, so no update is requested until an hour
		// later unless a retry is pending.
		if (lastWeatherUpdateTime == null || lastWeatherUpdateTime.equals("")) {
			setLastWeatherUpdate();
		}
		Date d = parseDate(getLastWeatherUpdate());
		if (null == d)
			return true;
		// Whole minutes since the stamp: a stamp 61 minutes old gives true, 60 gives false; this
		// method never refreshes the stamp itself once it exists, which is left to
		// setLastWeatherUpdate.
		long dif = (new Date().getTime() - d.getTime())/60000;
		return dif > 60;
	}
	
	public void setCurrentLocalWeather(LinkedTreeMap<?, ?> localWeather){
		if (localWeather == null ||  localWeather.isEmpty() == true) return;		
		localWeather.containsKey("data");
	}
	/**
	 * Expects a map shaped {"data":{"weather":[...]}}; a different shape under those keys throws
	 * ClassCastException, and entries are applied with hourly rows enabled.
	 */
	public void setLocalWeatherFromHourly(LinkedTreeMap<?, ?> localWeather){
		if (localWeather == null ||  localWeather.isEmpty() == true) return;
		List<?> weather = null;
		if (localWeather.containsKey("data")) {
			List<?> data = null;
			data = (List<?>)(((Map<?,?>)localWeather.get("data")).get("weather"));
			if (data != null) {
				weather = data	;
			}
		}				
		if (weather != null){
			setCurrentWeather(weather, true);
		}
	}	

	/**
	 * Parses the unkeyed cached JSON and returns every day entry keyed by its "date" value, in
	 * list order; an entry with no date is stored under the null key, and later duplicates replace
	 * earlier ones.
	 */
	public Map<?, ?> getNextDayWeatherData(){
		LinkedTreeMap<?, ?> localWeather = null;
		Gson gson = new Gson();
		String json = getLastWeatherJsonData();
		
		localWeather = gson.fromJson(json, LinkedTreeMap.class);		
		
		if (localWeather == null ||  localWeather.isEmpty() == true) return null;		
		List<?> weather = null;
		if (localWeather.containsKey("data")) {
			List<?> data = null;
			data = (List<?>)(((Map<?,?>)localWeather.get("data")).get("weather"));
			if (data != null) {
				weather = data	;
			}
		}		
		if (weather == null) return null;
		Map<String, Map<?,?>> weatherMap = new LinkedHashMap<String, Map<?,?>>();
		Map<?,?> weatherItem =  null;
		getTodayDate();
		String key = null;
		for (int i = 0; i < weather.size(); i++) {
			weatherItem = (Map<?, ?>) weather.get(i);
			key = null;
			if (weatherItem.containsKey("date")) {
				key = (String)weatherItem.get("date");
			}
			weatherMap.put(key, weatherItem);
		}
		return weatherMap;
	}

	/**
	 * Writes each recognised field found in each map; both "temp_C"/"tempC" and "temp_F"/"tempF"
	 * spellings are accepted.
	 */
	private void setCurrentConditions(List<?> conditions) {
		if (conditions == null ||  conditions.isEmpty() == true) return;


		Map<?, ?> c = null;
		for (int i = 0; i < conditions.size(); i++) {
			c = (Map<?, ?>) conditions.get(i);
			if (c.containsKey("observation_time")) {
				// Runs first so the stored observation hours are current for the next
				// setCurrentWeather pass.
				setObservationIime((String)c.get("observation_time"));
			}

			if (c.containsKey("temp_F")) {
				setTempF((String)c.get("temp_F"));
			}

			if (c.containsKey("temp_C")) {
				setTempC((String)c.get("temp_C"));
			}

			if (c.containsKey("tempC")) {
				setTempC((String)c.get("tempC"));
			}

			// Because the Fahrenheit keys are checked after the Celsius ones and setTempF
			// converts, the unkeyed TempC ends as the converted value: tempC "24" with tempF "75"
			// leaves TempC at "23".
			if (c.containsKey("tempF")) {
				setTempF((String)c.get("tempF"));
			}

			if (c.containsKey("weatherCode")) {
				setWeatherCode((String)c.get("weatherCode"));
			}
			if (c.containsKey("humidity")) {
				setHumidity((String)c.get("humidity"));
			}
			if (c.containsKey("visibility")) {
				setVisibility((String)c.get("visibility"));
			}
			if (c.containsKey("cloudcover")) {
				setCloudcover((String)c.get("cloudcover"));
			}
			if (c.containsKey("FeelsLikeC")) {
				setFeelsLikeC((String)c.get("FeelsLikeC"));
			}
			if (c.containsKey("FeelsLikeF")) {
				setFeelsLikeF((String)c.get("FeelsLikeF"));
			}
			if (c.containsKey("windspeedMiles")) {
				setWindSpeedMiles((String)c.get("windspeedMiles"));
			}
			if (c.containsKey("windspeedKmph")) {
				setWindSpeedKM((String)c.get("windspeedKmph"));
			}
			if (c.containsKey("pressure")) {
				setPressure((String)c.get("pressure"));
			}				

		}				
	}

	/**
	 * Only entries whose date is today (yyyy-MM-dd, the day format WWO sends) are applied. Hourly
	 * rows are used only when fromLocalJson is true.
	 */
	private void setCurrentWeather(List<?> weather, boolean fromLocalJson) {		
		if (weather == null ||  weather.isEmpty() == true) return;

		// Current hour on the hourly scale: any time from 14:00 to 14:59 gives 1400.
		int timeHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 100;
		int observationTime = 0;
		try {
			// The stored default "0", or a value that is not a number, leaves the observation time
			// at 0.
			observationTime = Integer.parseInt(getObservationIimeHours());
		} catch (NumberFormatException e) {
		}
		
		Map<?, ?> c = null;		
		String key = null;
		// Locale.US keeps the digits ASCII so the string compares equal to the dates in the JSON.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		List<Map<?,?>> currentList = new ArrayList<Map<?,?>>();
		// Used when an hourly time does not parse, which treats that row as the 01:00 slot.
		int timeIndex = 100;
		for (int i = 0; i < weather.size(); i++) {
			c = (Map<?, ?>) weather.get(i);			
			// an entry without a date keeps the previous entry's date
			if (c.containsKey("date")) {
				key = (String)c.get("date");
			}
			if (key != null && key.equals(today)) {			
				if (c.containsKey("maxtempC") && key != null && (key.equals(today)) ) {
					setMaxtempC((String)c.get("maxtempC"));
				}
				if (c.containsKey("maxtempF") && key != null && (key.equals(today)) ) {
					setMaxtempF((String)c.get("maxtempF"));
				}
				if (c.containsKey("mintempC") && key != null && (key.equals(today)) ) {
					setMintempC((String)c.get("mintempC"));
				}

				if (c.containsKey("mintempF") && key != null && (key.equals(today)) ) {
					setMintempF((String)c.get("mintempF"));
				}

				// Each astronomy entry overwrites the previous one's values, so the last entry in
				// the list wins.
				if (c.containsKey("astronomy") && key != null && (key.equals(today)) ) {
					List<?> astronomy = null;
					astronomy = (List<?>)c.get("astronomy");
					Map<?, ?> astronomyEntry;
					for (int j = 0; j < astronomy.size(); j++) {
						astronomyEntry = (Map<?, ?>) astronomy.get(j);
						if (astronomyEntry.containsKey("sunrise")) {
							setSunrise((String)astronomyEntry.get("sunrise"));
						}
						if (astronomyEntry.containsKey("sunset")) {
							setSunset((String)astronomyEntry.get("sunset"));
						}
						if (astronomyEntry.containsKey("moonrise")) {
							setMoonrise((String)astronomyEntry.get("moonrise"));
						}
						if (astronomyEntry.containsKey("moonset")) {
							setMoonset((String)astronomyEntry.get("moonset"));
						}
					}
				}				

				if (c.containsKey("hourly") && fromLocalJson) {
					List<?> hourly = null;
					hourly = (List<?>)c.get("hourly");
					Map<?, ?> hourlyEntry;
					String hourlyTime = null;
					// Rows replace the observation only when it is more than two hours old: with
					// observation "1005" at 14:xx, 1400 - 1005 = 395 > 200 and rows up to 1400
					// qualify, while at 11:xx, 1100 - 1005 = 95 and none do.
					for (int j = 0; j < hourly.size(); j++) {
						hourlyEntry = (Map<?, ?>) hourly.get(j);
						hourlyTime = (String)hourlyEntry.get("time");
						try {
							timeIndex = Integer.parseInt(hourlyTime);
						} catch (NumberFormatException e) {
							timeIndex = 100;
						}							
						// keep only the latest hourly entry that is not in the future
						if (timeHours -  observationTime > 200 && timeHours >= timeIndex) {
							// Clearing before adding keeps at most one row, the last qualifying
							// one in list order.
							currentList.clear();
							currentList.add(hourlyEntry);
						}
					}
				}
			}			
		}		
		// When no row qualified, the stored current values are left as they were.
		if (!currentList.isEmpty()) {
			setCurrentConditions(currentList);
		}
	}	


	/**
	 * Reads the "yyyy-MM-dd HH:mm:ssZ" pattern that getTodayDate writes, including the numeric
	 * zone offset; null input gives null, and a parse failure prints the stack trace and returns
	 * null.
	 */
	public Date parseDate(String date) {
		if (date == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		Date d = null;
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return d;
	}

	/**
	 * The current instant, with the device's zone offset, in the pattern parseDate expects.
	 */
	public String getTodayDate() {
		Date currentDate = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

		return df.format(currentDate);		 
	}
	
	
	
	/**
	 * Defaults to the R.id.bg resource id.
	 */
	public int getBackground(){
		return appSharedPrefs.getInt("Background", R.id.bg);
	}


	/**
	 * Removes both the raw positions and the derived paddings, so every getter returns to its
	 * layout default.
	 */
	public void resetTextPosition(){
		prefsEditor.remove("text_pos_x").remove("text_pos_y").remove("large_text_pos_y");
		prefsEditor.remove("TextPaddingLeft").remove("TextPaddingTop").remove("LargePaddingTop");
		prefsEditor.commit();
	}
	public int getTextPosX() {
			return appSharedPrefs.getInt("text_pos_x", 180);
	}

	/**
	 * Stores the raw X and a derived left padding of pos_x times the ratio, truncated; with a
	 * ratio of 1.5, 180 gives 270.
	 */
	public void setTextPosX(int pos_x) {	
		Log.d(TAG,">>>>>>>>>>>> setTextPosX | pos_x: " + pos_x);
		setTextPaddingLeft((int)(pos_x * WidgetUpdateService.getXRatio(pos_x)));
		prefsEditor.putInt("text_pos_x", pos_x);
		prefsEditor.commit();
	}

	/**
	 * The large layout keeps its own Y key; the small layout defaults to 110 and the large one to
	 * 200.
	 */
	public int getTextPosY(){
		if (isLargeLayout()){
			return getLargeTextPosY();
		}else {
			return appSharedPrefs.getInt("text_pos_y", 110);
		}			
	}

	/**
	 * The ratio is computed before the branch; the large layout writes large_text_pos_y and
	 * LargePaddingTop, the small one text_pos_y and TextPaddingTop.
	 */
	public void setTextPosY(int pos_y) {
		Log.d(TAG,">>>>>>>>>>>> setTextPosY | pos_y: " + pos_y);
		float ratio = WidgetUpdateService.getYRatio(pos_y); 
		if (isLargeLayout()){
			setLargeTextPosY(pos_y);
			setLargePaddingTop((int)(pos_y * ratio));			
		}else {
			setTextPaddingTop((int)(pos_y * ratio));
			prefsEditor.putInt("text_pos_y", pos_y);
			prefsEditor.commit();
		}			
	}

	public int getLargeTextPosY(){
		return appSharedPrefs.getInt("large_text_pos_y", 200);
	}

	public void setLargeTextPosY(int largeTextPosY) {
		prefsEditor.putInt("large_text_pos_y", largeTextPosY);
		prefsEditor.commit();
	}			
	public int getLargePaddingTop(){
		return appSharedPrefs.getInt("LargePaddingTop", 332);
	}

	public void setLargePaddingTop(int largePaddingTop) {
		prefsEditor.putInt("LargePaddingTop", largePaddingTop);
		prefsEditor.commit();
	}


	/**
	 * One stored key serves both layouts, but the defaults differ: 380 - 272 + 60 = 168 for the
	 * small layout and 460 - 272 + 60 = 248 for the large one.
	 */
	public int getTextPaddingLeft() {
		int paddingLeft = 380;
		if (isLargeLayout()){
			paddingLeft = 460;
		}
		return appSharedPrefs.getInt("TextPaddingLeft", paddingLeft - 272 + 60);
	}

	public void setTextPaddingLeft(int padd_left) {
		prefsEditor.putInt("TextPaddingLeft", padd_left);
		prefsEditor.commit();
	}

	public void setTextPaddingTop(int padd_top) {
		prefsEditor.putInt("TextPaddingTop", padd_top);
		prefsEditor.commit();
	}

	/**
	 * The large layout reads LargePaddingTop (default 332); the small one defaults to 265 - 106 =
	 * 159.
	 */
	public int getTextPaddingTop(){
		if (isLargeLayout()){
			return getLargePaddingTop();
		}else {
			int paddingTop = 265;
			return appSharedPrefs.getInt("TextPaddingTop", paddingTop - 106 );
		}
	}
	
	/**
	 * Default X is 380 + 180 = 560 for the small layout and 640 for the large one, under one
	 * shared key.
	 */
	public int getTempPosX() {
		int paddingLeft = 380;
		if (isLargeLayout()){
			paddingLeft = 460;
		}
		return appSharedPrefs.getInt("TempPosX", paddingLeft + 180);
	}

	public void setTempPosX(int temp_pos_x) {
		prefsEditor.putInt("TempPosX", temp_pos_x);
		prefsEditor.commit();
	}

	/**
	 * The small layout defaults to 30 + 45 = 75 and the large one to 170, each under its own key.
	 */
	public int getTempPosY(){
		if (isLargeLayout()){
			return getLargeTempPosY();
		}else {
			return appSharedPrefs.getInt("TempPosY", 30 + 45);
		}			
	}

	public void setTempPosY(int temp_pos_y) {
		if (isLargeLayout()){
			setLargeTempPosY(temp_pos_y);
		}else {
			prefsEditor.putInt("TempPosY", temp_pos_y);
			prefsEditor.commit();
		}			
	}
	public int getLargeTempPosY(){
		return appSharedPrefs.getInt("LargeTempPosY", 170);
	}

	public void setLargeTempPosY(int largeTempPosY) {
		prefsEditor.putInt("LargeTempPosY", largeTempPosY);
		prefsEditor.commit();
	}
	
	public void saveBackground(int background){
		prefsEditor.putInt("Background", background);
		prefsEditor.commit();
	}

	/**
	 * Chooses among fixed resource URIs by build flavor (the premium flavor uses its own package
	 * name) and by layout, then saves through saveBackgroundUrl, which also turns the slideshow
	 * off.
	 */
	public void resetBackgroundUrl(){

		String backgroundUrl = "android.resource://com.obvidex.clockwidget/drawable/2131165290";
		if (BuildConfig.FLAVOR.equals("premium")) {
			backgroundUrl = "android.resource://com.obvidex.clockwidget.premium/drawable/2131165290";
		}
		if (isLargeLayout()){
			backgroundUrl = "android.resource://com.obvidex.clockwidget/drawable/2131165291";
			if (BuildConfig.FLAVOR.equals("premium")) {
				backgroundUrl = "android.resource://com.obvidex.clockwidget.premium/drawable/2131165291";
			}
		}	
		this.saveBackgroundUrl(backgroundUrl);
	}

	/**
	 * The defaults mirror resetBackgroundUrl; with the slideshow on and slides present, the
	 * current slide's image is returned instead, and an empty image falls back to the stored
	 * single background.
	 */
	public String getBackgroundUrl(){
		String backgroundUrl = "android.resource://com.obvidex.clockwidget/drawable/2131165290";
		if (BuildConfig.FLAVOR.equals("premium")) {
			backgroundUrl = "android.resource://com.obvidex.clockwidget.premium/drawable/2131165290";
		}

		if (isLargeLayout()){
			backgroundUrl = "android.resource://com.obvidex.clockwidget/drawable/2131165291";
			if (BuildConfig.FLAVOR.equals("premium")) {
				backgroundUrl = "android.resource://com.obvidex.clockwidget.premium/drawable/2131165291";
			}
		}
		String localBackground = appSharedPrefs.getString("BackgroundUrl", backgroundUrl);

		if (!isSlideShowOn()) {
			return localBackground;
		} else {
			if (getBackgroundCount() > 0) {
				// getBackgroundIndex may advance and persist the slide index, so any caller of
				// this method, including toString and getShareSettingsJson, can move the slideshow
				// on.
				String backgroundUrlAtIndex = getBackgroundUrlIndex(getBackgroundIndex());
				if (backgroundUrlAtIndex == null || backgroundUrlAtIndex.equals(""))
					backgroundUrlAtIndex = localBackground;			
				return backgroundUrlAtIndex;
			} else {
				return localBackground;
			}
		}
	}
	
	public void setLastBackgroundIndexUpdateTime() {
		Date now = new Date();
		prefsEditor.putLong("LastBackgroundIndexUpdate", now.getTime());
		prefsEditor.commit();
	}

	/**
	 * With nothing stored this is the epoch, so the first check after slides exist sees a huge gap
	 * and advances at once.
	 */
	public Date getLastBackgroundIndexUpdateTime() {
		long lastBackgroundIndexUpdate = appSharedPrefs.getLong("LastBackgroundIndexUpdate", 0);
		return new Date(lastBackgroundIndexUpdate);
	}

	public void setBackgroundIndex(int background){ 
		prefsEditor.putInt("BackgroundIndex", background);
		prefsEditor.commit();
	}
	/**
	 * Returns the next larger index among slides of the current layout and wraps to the smallest
	 * one: with indices [2, 5, 9], 5 gives 9 and 9 gives 2. mSlideDao must already be set.
	 */
	public int getNextPossibleIndex(int oldIndex) {
		List<Slide> backgrounds = mSlideDao.queryBuilder().where(SlideDao.Properties.Large.eq(isLargeLayout())).where(SlideDao.Properties.Index.gt(oldIndex)).orderAsc(SlideDao.Properties.Index).list();
		if ( !backgrounds.isEmpty()) {
			return backgrounds.get(0).getIndex();
		}
		// Past the last slide this wraps to the first slide of the current layout.
		return getMinDiplayableBackgroundIndex();
	}
	
	/**
	 * Legacy per-index URLs kept in preferences, read only by migrateSlide2Db.
	 */
	public String getBackgroudUrlIndex(int index) {
		return appSharedPrefs.getString("BackgroundUrl_" + index, null);
	}
	/**
	 * Returns the stored index, or the smallest slide index when none is stored, and advances it
	 * when the slideshow speed has elapsed: with a speed of 15, a change 10 minutes ago keeps the
	 * index and one 15 minutes ago moves it.
	 */
	public int getBackgroundIndex(){
		int bkgIndex = appSharedPrefs.getInt("BackgroundIndex" , getMinDiplayableBackgroundIndex());


		if (getBackgroundCount() > 0) {
			Date now = new Date();
			Date lastUpdateSlide = getLastBackgroundIndexUpdateTime();
			if (lastUpdateSlide != null) {
				long diff = DateUtil.minutesDiff(lastUpdateSlide, now);
				if (diff >= getSlideshowSpeed()) {
					bkgIndex = getNextPossibleIndex(bkgIndex);
					Log.d(TAG,"***** !!! Change to: " + bkgIndex + " !!! *****");
					setBackgroundIndex(bkgIndex);
					setLastBackgroundIndexUpdateTime();
				}
			}
		}
		getBackgroundCount();
		return bkgIndex;
	}
	
	//Migrate slides stored in prefs to the db
	public void migrateSlide2Db() {
		int oldCount = getBackgroundCountOld();
		// The stored count defaults to 1, so an install that never stored one still checks index
		// 0.
		if (oldCount < 1 ) return;
		List<Slide> validSlide = new ArrayList<Slide>();
		if (mSlideDao == null)
			mSlideDao = getSlideDao();
		if ( mSlideDao == null) return;
		/*check duplicate*/
		List<Slide> slideList = mSlideDao.queryBuilder().orderAsc(SlideDao.Properties.Index).list();		
		if (slideList != null && !slideList.isEmpty()) {
			for (Slide slide : slideList) {
				if (slide != null && slide.getImage() != null && !slide.getImage().equals("")) {
					validSlide.add(slide);
				}
			}
			// When the table already holds slides the count is not zeroed, so this check runs
			// again on the next call.
			if (!validSlide.isEmpty())
			return;
		}
		String user = getUserEmail();
		for (int i = 0; i < oldCount; i++) {
			String imageUrl = getBackgroudUrlIndex(i);
			if (imageUrl == null || imageUrl.equals("")) continue;
			Slide slide = new Slide();
			slide.setImage(imageUrl);
			slide.setUser(user);
			slide.setIndex(i);
			slide.setLarge(isLargeLayout());
			mSlideDao.save(slide);
		}
		// Zeroing the legacy count keeps the copy from being repeated.
		setBackgroundCountOld(0);
	}
	
	/**
	 * Refreshes the DAO from the static session; returns the old value, possibly null, when no
	 * session is open.
	 */
	SlideDao getSlideDao() {
		if (Settings.daoSession != null)
			mSlideDao = Settings.daoSession.getSlideDao();
		return mSlideDao;
	}
	public void setBackgroundCountOld(int count){ 
		prefsEditor.putInt("BackgroundCount", count);
		prefsEditor.commit();
	}
	public int getBackgroundCountOld(){ 
		return appSharedPrefs.getInt("BackgroundCount", 1);
	}
	SlideDao mSlideDao;
	/**
	 * Counts only slides of the current layout; 0 when no database is available.
	 */
	public int getBackgroundCount(){
		if (mSlideDao == null)
			mSlideDao = getSlideDao();
		if ( mSlideDao == null) return 0;
		List<Slide> slideList = mSlideDao.queryBuilder().where(SlideDao.Properties.Large.eq(isLargeLayout())).list();
		if (slideList == null) return 0;
		return slideList.size();
	}
	/**
	 * Only slides with an image for the current layout, in index order; null when no database is
	 * available.
	 */
	public List<Slide> getSlideList() {
		if (mSlideDao == null)
			mSlideDao = getSlideDao();
		if ( mSlideDao == null) return null;
		return mSlideDao.queryBuilder().where(SlideDao.Properties.Image.isNotNull()).
				where(SlideDao.Properties.Large.eq(isLargeLayout())).orderAsc(SlideDao.Properties.Index).list();
	}
	/**
	 * Deletes the local image file that the loader maps the path to, then the row; when the layout
	 * has no slides left the slideshow is turned off and the default background restored,
	 * otherwise the index restarts at the first slide. mSlideDao must be set.
	 */
	public void removeSlide(Slide slide) {
		if (slide == null) return;
		String path = slide.getImage();
		if (path != null) {
			ImageLoader imageLoader = new ImageLoader(mContext);
			File file = imageLoader.getBackgroundFile(path);
			if(file.exists()) {
				file.delete();
			}
		}
		mSlideDao.delete(slide);
		if (getBackgroundCount() == 0) {
			
			setSlideShowOn(false);
			this.resetBackgroundUrl();
		}else {
			setBackgroundIndex(getMinDiplayableBackgroundIndex());
		}
	}
	
	public void upateSlide(Slide slide) {
		if (slide == null) return;
		mSlideDao.update(slide);		
	}
	
	/**
	 * Takes the first slide whose index is at least the given one, so gaps resolve forward: with
	 * indices [2, 5], index 3 gives slide 5; null when none follows.
	 */
	public String getBackgroundUrlIndex(int index) {
		List<Slide> backgrounds = mSlideDao.queryBuilder().where(SlideDao.Properties.Large.eq(isLargeLayout())).where(SlideDao.Properties.Index.ge(index)).orderAsc(SlideDao.Properties.Index).list();
		if (backgrounds != null && !backgrounds.isEmpty()) {
			return backgrounds.get(0).getImage();
		}
		return null;
	}
	
	/**
	 * Smallest index in the current layout, or 0 when it has none; mSlideDao must be set.
	 */
	public int getMinDiplayableBackgroundIndex(){
		List<Slide> backgrounds = mSlideDao.queryBuilder().where(SlideDao.Properties.Large.eq(isLargeLayout())).orderAsc(SlideDao.Properties.Index).list();
		if ( !backgrounds.isEmpty()) {
			return backgrounds.get(0).getIndex();
		}
		return 0;
	}
	/**
	 * Spans both layouts; any exception, such as a missing session, is swallowed and 0 is
	 * returned, as in getMaxBackgroundIndex.
	 */
	public int getMinBackgroundIndex(){
		try {
		List<Slide> backgrounds = getDaoSession().getSlideDao().queryBuilder().orderAsc(SlideDao.Properties.Index).list();
		if ( !backgrounds.isEmpty()) {
			return backgrounds.get(0).getIndex();
		}
		}catch (Exception e) {			
		}
		return 0;		
	}

	public int getMaxBackgroundIndex(){
		try {
			List<Slide> backgrounds = getDaoSession().getSlideDao().queryBuilder().orderDesc(SlideDao.Properties.Index).list();
			if ( !backgrounds.isEmpty()) {
				return backgrounds.get(0).getIndex();
			}
			}catch (Exception e) {
			}
			return 0;
		
	}
	/**
	 * The new index is the maximum over both layouts plus the offset, and 0 is bumped to 1 on a
	 * non-empty table so it cannot reuse the maximum: with max 7, index 0 gives 8 and index 2
	 * gives 9, while an empty table gives 0. A session must be open.
	 */
	public void saveBackgroundUrl(String backgroundUrl, int index){
		int maxIndex = getMaxBackgroundIndex();
		int indexOffset = index;
		if (indexOffset == 0 && getDaoSession().getSlideDao().count() > 0)
			indexOffset = index + 1;
		SlideDao slideDao = getDaoSession().getSlideDao();
		Slide slideToInsert = new Slide();
		slideToInsert.setImage(backgroundUrl);
		slideToInsert.setIndex(maxIndex + indexOffset);
		slideToInsert.setUser(getUserEmail());
		slideToInsert.setLarge(isLargeLayout());
		slideDao.insert(slideToInsert);
		
	}

	/**
	 * Returns null when the loader is absent, as after the per-widget constructor, or when the
	 * bitmap or name is missing.
	 */
	public String saveBmp(Bitmap background, String savedImageName){
		if (mImageLoader == null || background == null || savedImageName == null || savedImageName.equals(""))
			return null;
		else
			return mImageLoader.savePersonalBitmap(background, savedImageName);
	}
	
	/**
	 * Choosing a single background always ends the slideshow.
	 */
	public void saveBackgroundUrl(String backgroundUrl){
		prefsEditor.putString("BackgroundUrl", backgroundUrl);
		prefsEditor.commit();
		// disable slideshow
		this.setSlideShowOn(false);
	}
	public void setSlideShowOn(boolean on){
		prefsEditor.putBoolean("SlideShowOn", on);
		prefsEditor.commit();
	}
	public boolean isSlideShowOn(){
		return appSharedPrefs.getBoolean("SlideShowOn", false);
	}
	/**
	 * These URLs point to a fixed image host, with a file name that is the SHA-1 of "my" and the
	 * MAC address, followed in the other variants by the email and category in that order.
	 */
	public String getPersonalImageUrl(){
		return "http://imagehost.example/img/widgets/99/" + Utils.getSHA1("my" + Utils.getMacAddress(mContext)) + ".jpg";
	}
	public String getPersonalImageUrl(int category){
		return "http://imagehost.example/img/widgets/99/" + Utils.getSHA1("my" + Utils.getMacAddress(mContext) + category) + ".jpg";
	}
	public String getPersonalImageUrl(int category, String userEmail){
		return "http://imagehost.example/img/widgets/99/" + Utils.getSHA1("my" + Utils.getMacAddress(mContext) + userEmail + category) + ".jpg";
	}
	//user email if send by email
	public String getPersonalImageUrl(int category, String imagePrifix, String userEmail){
		return Utils.getPersonalImageUrl(category, imagePrifix, userEmail);
	}

	/**
	 * Kept only in the static field, shared by all instances and lost when the process ends; the
	 * same holds for the position rect.
	 */
	public void setTimeWidgetBound(Rect bound){
		mTimeWidgetBound = bound;
	}
	public Rect getTimeWidgetBound(){
		return mTimeWidgetBound;
	}
	public void setTimeWidgetPosition(Rect position){
		mTimeWidgetPosition = position;
	}
	public Rect getTimeWidgetPosition(){
		return mTimeWidgetPosition;
	}
	
	/**
	 * Returns the current count and stores it plus one: the first call returns 1 and stores 2; a
	 * value near Long.MAX_VALUE restarts at 1.
	 */
	public long getOverallRun() {
		long overallRun = appSharedPrefs.getLong("OverallRun", 1);
		if (overallRun >= Long.MAX_VALUE - 1)
			overallRun = 1;
		prefsEditor.putLong("OverallRun", overallRun+1);
		prefsEditor.commit();
		return overallRun; 
	}

	/**
	 * Only this read is synchronized; the read-then-write in updateInsterstitialCount is not.
	 */
	public synchronized long getInsterstitialCount() {
		return appSharedPrefs.getLong("InsterstitialCount", 1);
	}		
	
	public void updateInsterstitialCount() {
		long count = getInsterstitialCount();
		if (count >= Long.MAX_VALUE - 1)
			count = 1;
		prefsEditor.putLong("InsterstitialCount", count + 1);
		prefsEditor.commit();
	}

	public synchronized long getNativeAdsCount() {
		return appSharedPrefs.getLong("NativeAdsCount", 1);
	}
	public void updateNativeCount() {
		long count = getNativeAdsCount();
		if (count >= Long.MAX_VALUE - 1)
			count = 1;
		prefsEditor.putLong("NativeAdsCount", count + 1);
		prefsEditor.commit();
	}
	/**
	 * Increments before testing, and the counter starts at 1, so the 29th call is the first to
	 * return true and every 30th call after it does.
	 */
	public boolean shouldShowNativeAds() {
		updateNativeCount();
		return (getNativeAdsCount() % 30 == 0);
	}

	/**
	 * The key includes the release version, so each new release starts as not updated.
	 */
	public boolean hasUpdated () {
		return appSharedPrefs.getBoolean("hasUpdated_" + Utils.getReleaseVersion(mContext), false);	
	}
	
	public void setUpdated(Boolean updated) {
        prefsEditor.putBoolean("hasUpdated_" + Utils.getReleaseVersion(mContext), updated);
		prefsEditor.commit();
	}
	
	/**
	 * With ads disabled by the resource flag, the counter is left untouched; the first call after
	 * a new release resets it to 1, and counting then makes the 19th call true and every 20th
	 * after it.
	 */
	public boolean shouldShowInterstitialAds() {
		
		if (!mContext.getResources().getBoolean(R.bool.show_ads))
			return false;
		
        if (!hasUpdated()) { // reset interstitial count after an update
			prefsEditor.putLong("InsterstitialCount", 1);
			prefsEditor.commit();
			setUpdated(true);
		}
		
		updateInsterstitialCount();		

			return getInsterstitialCount() % 20 == 0;
		}
	public String getAdsProvider() {
		return appSharedPrefs.getString("AdsProvider", "admob");
	}
	public void setAdsProvider(String provider) {
		// Null or empty names are ignored, so the stored provider, default "admob", stays.
		if (provider == null || provider.equals("")) return;
		prefsEditor.putString("AdsProvider", provider);
		prefsEditor.commit();
	}
	
	public String getUpdateAction() {
		return appSharedPrefs.getString("WIDGETS_UPDATE_ACTION", WidgetUpdateService.ACTION_UPDATE_NORMAL);
	}
	/**
	 * Null is ignored; any action other than the large-update one sets the layout to small.
	 */
	public void setUpdateAction(String updateAction) {
		Log.d(TAG, "setUpdateAction | action: " + updateAction);
		if (updateAction == null) return;
		prefsEditor.putString("WIDGETS_UPDATE_ACTION", updateAction);
		prefsEditor.commit();
		if (updateAction.equals("com.obvidex.clockwidget.action.UPDATE_LARGE")) {
			setLargeLayout(true);
		} else {
			setLargeLayout(false);
		}
	}

	/**
	 * Defaults to large, which also selects the large-layout defaults for text and temperature
	 * positions.
	 */
	public boolean isLargeLayout(){
		return appSharedPrefs.getBoolean("LargeLayout", true);
	}
	public void setLargeLayout(Boolean large) {
		prefsEditor.putBoolean("LargeLayout", large);
		prefsEditor.commit();
	}

	public boolean isFirstRun() {
		return appSharedPrefs.getBoolean("FirstRun", true);
	}
	public void setFirstRun(Boolean firstRun){
		prefsEditor.putBoolean("FirstRun", firstRun);
		prefsEditor.commit();
	}

	public void setRegToken(String token){
		prefsEditor.putString("reg_token", token);
		prefsEditor.commit();
	}

	public String getRegID() {
		return appSharedPrefs.getString("reg_id", "");
	}
	public void setRegID(String token) {
		prefsEditor.putString("reg_id", token);
		prefsEditor.commit();
	}
	public String getFilterNameV1() {
		return appSharedPrefs.getString("FilterName", "");
	}
	/**
	 * Falls back to the legacy single filter name when no list is stored.
	 */
	public String getFilterName() {
		return appSharedPrefs.getString("FilterNameList", getFilterNameV1());
	}
	public void setFilterNameV1(String filterName) {
		if (filterName == null) return;
		prefsEditor.putString("FilterName", filterName);
		prefsEditor.commit();
		
	}
	/**
	 * With a comma list such as "a,b", the first name also goes to the legacy key; a single name
	 * without a comma leaves that key unchanged. A running WidgetService is then told to reload
	 * its filters.
	 */
	public void setFilterName(String filterNamelist) {
		if (filterNamelist == null) return;
		if (filterNamelist.contains(",")) {
			this.setFilterNameV1(filterNamelist.split(",")[0]); 
		}
		prefsEditor.putString("FilterNameList", filterNamelist);
		prefsEditor.commit();
		if (WidgetService.getInstance() != null) {
			WidgetService.getInstance().updateFilters();
		}		
	}
	
	/**
	 * Parses a JSON array of slides and inserts each after Utils.convertImageFromShare; a failing
	 * slide is skipped, a parse failure skips them all, and nothing happens without a database.
	 */
	public void setSlides(String slidesjson) {
		if (slidesjson == null || slidesjson.equals("")) return;
		if (daoSession == null) return;
		SlideDao slideDao = getDaoSession().getSlideDao();
		long count = 0;
		Gson gson = new Gson();
		try {
			Slide[] slides = gson.fromJson(slidesjson, Slide[].class);
			if( slides != null) {
				for (int i = 0; i < slides.length; i++) {
					try {
						Utils.convertImageFromShare(mContext, slides[i]);
						count += slideDao.insert(slides[i]);
					} catch ( Exception e ) {

					}
				}
			}
		}catch (Exception e) {
			
		}
		
		Log.d(TAG, "setSlides: count: " + count);
	}
	
	/**
	 * Builds the export map from the current getters; TextPosY and TempPosY hold the values of the
	 * current layout, and the password is kept only as the value returned by Utils.getSha256.
	 */
	public String getShareSettingsJson(String message, String password) 
			throws JsonIOException {
		Map<String, Object> shareSettings = new HashMap<String, Object>();
		if ( message != null) {
			shareSettings.put("message", message);
		}
		shareSettings.put("ShareTimeGMT", Calendar.getInstance().getTimeInMillis());
		shareSettings.put("GlossyEffect", hasGlossyEffect());
		shareSettings.put("Border", hasBorder());
		shareSettings.put("TextPosX", getTextPosX());
		shareSettings.put("TextPosY", getTextPosY());
		shareSettings.put("TempPosX", getTempPosX());
		shareSettings.put("TempPosY", getTempPosY());
		shareSettings.put("LargeTempPosY", getLargeTempPosY());
		shareSettings.put("TimeFontSize", getTimeFontSize());
		shareSettings.put("DateFontSize", getDateFontSize());
		shareSettings.put("TempFontSize",getTempFontSize());
		shareSettings.put("Shadow", hasShadow());
		shareSettings.put("ShowAmPm", shouldShowAmPm());
		shareSettings.put("LeadingZero", hasLeadingZero());
		shareSettings.put("TimeFormat", getTimeFormat());
		shareSettings.put("TimeFont", getTimeFont());
		shareSettings.put("ShowBatteryLevel", shouldShowBatteryLevel());
		shareSettings.put("ShowEmptyWidget", shouldShowEmpty());
		shareSettings.put("SlideShowOn",isSlideShowOn());
		shareSettings.put("SlideshowSpeed", getSlideshowSpeed());		
		shareSettings.put("DateFormat", getDateFormat());
		shareSettings.put("ShowDate", shouldShowDate());
		shareSettings.put("Vintage1Effect", hasVintage1Effect());
		shareSettings.put("Vintage2Effect", hasVintage2Effect());
		shareSettings.put("GrayScaleEffect", hasGrayScaleEffect());
		shareSettings.put("Alpha", getAlpha());
		shareSettings.put("BGAlpha", getBGAlpha());
		// getBackgroundUrl can advance the slideshow index as a side effect of this export.
		shareSettings.put("BackgroundUrl", getBackgroundUrl());		
		shareSettings.put("FontColor", getFontColor());
		shareSettings.put("LargeLayout", isLargeLayout());
		
		if ( password != null && !password.equals("")) {
			shareSettings.put("Password", Utils.getSha256(password));
			}
		shareSettings.put("Filter", getFilterNameV1());
		shareSettings.put("FilterList", getFilterName());
		
		Gson gson = new Gson();
		List<Slide> slides = getSlideList();
		Slide[] slidesObj = null;
		if (slides != null && !slides.isEmpty()) {
			slidesObj = slides.toArray(new Slide[slides.size()]);
			for (int i = 0; i < slides.size(); i++) {
				// Each slide is passed through Utils.convertImageForSend before encoding.
				Utils.convertImageForSend(slidesObj[i]);
			}
		}
		
		if(slidesObj != null) {
			// Slides are embedded as a JSON string inside the map, so they are encoded twice;
			// parseShareSettingsJson passes that string back to setSlides.
			shareSettings.put("Slides", gson.toJson(slidesObj, Slide[].class));
		}
		
		return gson.toJson(shareSettings, HashMap.class);
	}
	
	/**
	 * Expects a map as Gson parses it, with numbers as Double; a value of another type throws
	 * ClassCastException, except ShareTimeGMT, whose cast failure is only logged.
	 */
	public Map parseShareSettingsJson(Map shareSettings) throws JsonSyntaxException
	{
		if (shareSettings == null )
			return null;
		
		// Applied first so the layout-dependent setters below, such as setTextPosY and
		// setTempPosY, write to the imported layout's keys.
		if (shareSettings.containsKey("LargeLayout")) {
			setLargeLayout((Boolean) shareSettings.get("LargeLayout"));
		}
		
		if (shareSettings.containsKey("message")) {
			setLastMessage((String) shareSettings.get("message"));
		}
		
		if (shareSettings.containsKey("ShareTimeGMT")) {
			try {
				setLastMessageDate(((Double) shareSettings
						.get("ShareTimeGMT")).longValue());
			} catch ( ClassCastException classCastException) {
				Log.d(TAG, "ex: " + classCastException);
			}
		}

		if (shareSettings.containsKey("GlossyEffect")) {
			setGlossyEffect((Boolean) shareSettings.get("GlossyEffect"));
		}

		if (shareSettings.containsKey("Border")) {
			setBorder((Boolean) shareSettings.get("Border"));
		}

		if (shareSettings.containsKey("TextPosX")) {
			setTextPosX(((Double) shareSettings.get("TextPosX")).intValue());
		}

		if (shareSettings.containsKey("TextPosY")) {
			setTextPosY(((Double) shareSettings.get("TextPosY")).intValue());
		}
		// The same raw value is written both as the large Y position and as the large top padding.
		if (shareSettings.containsKey("large_text_pos_y")) {
			setLargeTextPosY(((Double) shareSettings.get("large_text_pos_y")).intValue());
			setLargePaddingTop(((Double) shareSettings.get("large_text_pos_y")).intValue());
		}

		if (shareSettings.containsKey("TempPosX")) {
			setTempPosX(((Double) shareSettings.get("TempPosX")).intValue());
		}

		if (shareSettings.containsKey("TempPosY")) {
			setTempPosY(((Double) shareSettings.get("TempPosY")).intValue());
		}
		
		if (shareSettings.containsKey("LargeTempPosY")) {
			setLargeTempPosY(((Double) shareSettings.get("LargeTempPosY")).intValue());
		}

		if (shareSettings.containsKey("TimeFontSize")) {
			setTimeFontSize(((Double) shareSettings.get("TimeFontSize"))
					.floatValue());
		}

		if (shareSettings.containsKey("DateFontSize")) {
			setDateFontSize(((Double) shareSettings.get("DateFontSize"))
					.floatValue());
		}

		if (shareSettings.containsKey("TempFontSize")) {
			setTempFontSize(((Double) shareSettings.get("TempFontSize"))
					.floatValue());
		}

		if (shareSettings.containsKey("Shadow")) {
			setShadow((Boolean) shareSettings.get("Shadow"));
		}
		if (shareSettings.containsKey("ShowAmPm")) {
			setShowAmPm((Boolean) shareSettings.get("ShowAmPm"));
		}
		if (shareSettings.containsKey("SlideShowOn")) {
			setSlideShowOn((Boolean) shareSettings.get("SlideShowOn"));
		}
		if (shareSettings.containsKey("SlideshowSpeed")) {
			setSlideshowSpeed(((Double) shareSettings
					.get("SlideshowSpeed")).intValue());
		}
		if (shareSettings.containsKey("LeadingZero")) {
			setLeadingZero((Boolean) shareSettings.get("LeadingZero"));
		}
		if (shareSettings.containsKey("TimeFormat")) {
			setTimeFormat(((Double) shareSettings.get("TimeFormat")).intValue());
		}
		if (shareSettings.containsKey("TimeFont")) {
			setTimeFont((String) shareSettings.get("TimeFont"));
		}
		if (shareSettings.containsKey("ShowBatteryLevel")) {
			setShowBatteryLevel((Boolean) shareSettings.get("ShowBatteryLevel"));
		}
		if (shareSettings.containsKey("ShowEmptyWidget")) {
			setShowEmpty((Boolean) shareSettings.get("ShowEmptyWidget"));
		}
		if (shareSettings.containsKey("DateFormat")) {
			setDateFormat((String) shareSettings.get("DateFormat"));
		}	
		if (shareSettings.containsKey("ShowDate")) {
			setShowDate((Boolean) shareSettings.get("ShowDate"));
		}
		if (shareSettings.containsKey("Vintage1Effect")) {
			setVintage1Effect((Boolean) shareSettings.get("Vintage1Effect"));
		}
		if (shareSettings.containsKey("Vintage2Effect")) {
			setVintage2Effect((Boolean) shareSettings.get("Vintage2Effect"));
		}
		if (shareSettings.containsKey("GrayScaleEffect")) {
			setGrayScaleEffect((Boolean) shareSettings.get("GrayScaleEffect"));
		}
		if (shareSettings.containsKey("Alpha")) {
			setAlpha(((Double) shareSettings.get("Alpha")).intValue());
		}
		if (shareSettings.containsKey("BGAlpha")) {
			setBGAlpha(((Double) shareSettings.get("BGAlpha")).intValue());
		}
		// Runs after SlideShowOn, and saveBackgroundUrl turns the slideshow off, so an imported
		// background wins over an imported slideshow flag.
		if (shareSettings.containsKey("BackgroundUrl")) {
			this.saveBackgroundUrl((String) shareSettings.get("BackgroundUrl"));
		}
		if (shareSettings.containsKey("FontColor")) {
			setFontColor(((Double) shareSettings.get("FontColor")).intValue());
		}
		if (shareSettings.containsKey("Filter")) {
			setFilterName((String) shareSettings.get("Filter"));
		}
		// Runs after Filter, so when both keys are present the list is what remains stored.
		if (shareSettings.containsKey("FilterList")) {
			setFilterName((String) shareSettings.get("FilterList"));
		}
		if (shareSettings.containsKey("Slides")) {
			// Slides are inserted last and added to any already in the database.
			setSlides((String) shareSettings.get("Slides"));
		}
		// The settings above have each committed already; a failed commit here is retried once.
		if (!prefsEditor.commit()) {
			prefsEditor.commit();
		}
		return shareSettings;
	}

	@Override
	public String toString() {
		// Calls getBackgroundUrl and shouldShowMessage, so logging an instance can advance the
		// slideshow index.
		return "Settings [getTimeFont()=" + getTimeFont() + ", getTimeFormat()="
				+ getTimeFormat() + ", getTimeFontSize()=" + getTimeFontSize()
				+ ", getDateFontSize()=" + getDateFontSize()
				+ ", getTempFontSize()=" + getTempFontSize()
				+ ", getDateFormat()=" + getDateFormat()
				+ ", hasLeadingZero()=" + hasLeadingZero()
				+ ", shouldShowAmPm()=" + shouldShowAmPm()
				+ ", shouldShowEmpty()=" + shouldShowEmpty()
				+ ", shouldShowBatteryLevel()=" + shouldShowBatteryLevel()
				+ ", shouldShowMessage()=" + shouldShowMessage()
				+ ", shouldShowDate()=" + shouldShowDate()
				+ ", hasGlossyEffect()=" + hasGlossyEffect()
				+ ", hasGrayScaleEffect()=" + hasGrayScaleEffect()
				+ ", hasVintage1Effect()=" + hasVintage1Effect()
				+ ", hasVintage2Effect()=" + hasVintage2Effect()
				+ ", getFontColor()=" + getFontColor() + ", getAlpha()="
				+ getAlpha() + ", getBGAlpha()=" + getBGAlpha()
				+ ", hasShadow()=" + hasShadow() + ", hasBorder()="
				+ hasBorder() + ", getTextPosX()=" + getTextPosX()
				+ ", getTextPosY()=" + getTextPosY() + ", getLargeTextPosY()="
				+ getLargeTextPosY() + ", getTempPosX()=" + getTempPosX()
				+ ", getTempPosY()=" + getTempPosY() + ", getLargeTempPosY()="
				+ getLargeTempPosY() + ", getBackgroundUrl()="
				+ getBackgroundUrl() + ", isLargeLayout()=" + isLargeLayout()
				+ ", getFilterName()=" + getFilterName() + "]";
	}
	
	
	
}
