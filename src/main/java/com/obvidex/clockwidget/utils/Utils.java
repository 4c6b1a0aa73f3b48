/*
 * Static helpers for a home-screen clock widget app, built around one rendering path. buildImage
 * and buildImage_new read layout, font and weather values from Settings, pick a day or night
 * weather icon through getBitmapWeather, and paint the AM/PM marker, battery level, temperature,
 * icon and city onto a transparent bitmap sized from a background drawable. The weather condition
 * and language tables are read once from JSON assets by parseFileToString and kept in static
 * fields, and the GPUImage filter list and the last progress dialog are held the same way. The
 * other helpers cover hashing and hex conversion, time formatting, widget update broadcasts,
 * filter chains, bitmap effects, base64 transfer of slides and share intents.
 */
package com.obvidex.clockwidget.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.Miletec.BitmapFilter;

import com.obvidex.clockwidget.GenericClockWidget;
import com.obvidex.clockwidget.GenericClockWidgetLarge;
import com.obvidex.clockwidget.GenericClockWidgetMedium;
import com.obvidex.clockwidget.GenericClockWidgetMedium5x1;
import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.db.Slide;
import com.obvidex.clockwidget.models.wwo.Condition;
import com.obvidex.clockwidget.models.wwo.WWOConditionCode;
import com.obvidex.clockwidget.models.wwo.WWOLanguage;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.services.WidgetUpdateService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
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
import java.util.regex.Pattern;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * Every member except getSha512SecurePassword is static. The static fields are process-wide caches
 * shared by all callers and are filled lazily on first use.
 */
@SuppressWarnings("WeakerAccess")
public class Utils {
    private static final String LOG_TAG = Utils.class.getName();

    /**
     * Indices into FNT_SIMPLE and FNT_DOUBLE, one per text element. buildImage multiplies the
     * entry by a user size factor and by the screen density, e.g. FNT_SIMPLE[TEMP] 60 × 1.2 × 2.0
     * gives 144 px.
     */
    static final int TIME = 0;
    static final int AMPM = 1;
    static final int DATE = 2;
    static final int TEMP = 3;
    static final int CITY = 4;
    static final int MSG = 5;

    /**
     * Base text sizes in dp, in the order of the index constants above.
     */
    static final float[] FNT_SIMPLE = { 110f,  20f, 30f, 60f, 28f, 26f };
    /**
     * Matches FNT_SIMPLE except for the CITY entry, which is 20 instead of 28.
     */
    static final float[] FNT_DOUBLE = { 110f,  20f, 30f, 60f, 20f, 26f };

    /**
     * Holds the dialog from the three-argument showProgessDialog so hideProgessDialog can dismiss
     * it later. Each such call replaces the previous reference.
     */
    static ProgressDialog ringProgressDialog;
    
    /**
     * Highest Fibonacci index that shouldShow checks. fib(45) is 1134903170, so larger splash
     * counts are never matched.
     */
    private final static int N = 45;

    @SuppressWarnings("unused")
    public static WWOLanguage[] WWO_LANGS;
    @SuppressWarnings("unused")
    public static WWOConditionCode WWOCOND_CODE;

    /**
     * Supported filter names and filter types, loaded once by initFilter. The names list and the
     * filters list are read at the same index.
     */
    static GPUImageFilterTools.FilterList mFilterList;


    /**
     * Hashes the string's bytes, in the platform default charset, with SHA-1 and returns 40
     * lowercase hex digits through bytesToHex. Returns null only when SHA-1 is unavailable.
     */
    @Nullable
    public static String getSHA1(@NonNull String in) {
        byte[] sha1hash;
        byte[] data = in.getBytes();
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(data);
            sha1hash = md.digest();
            return bytesToHex(sha1hash);
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
    }


    /**
     * Rewrites older http backend path prefixes to the HTTPS pull path. String.replace changes
     * every occurrence, so each rule applies to all matches; null or empty input is returned as
     * is.
     */
    @NonNull
    public static String getAdaptedUrl(@NonNull String url) {
        if(url != null && !url.equals("")) {
            url = url.replace("http://app-backend.example/wshares/pub", "https://app-backend.example/wshares/pullext");
            url = url.replace("http://app-backend.example/share", "https://app-backend.example/wshares/pullext");
            url = url.replace("https://app-backend.example", "https://app-backend.example");
        }

        return url;
    }


    /**
     * Returns the last path segment, e.g. a path ending "/pullext/abc123" gives "abc123". split
     * drops the trailing empty piece, so "/a/b/" gives "b". A malformed URI yields null.
     */
    @Nullable
    public static String getUUIDFromUrl(@NonNull String strUrl) {
        String uuid = null;
        try {
            URI uri = new URI(strUrl);
            String path = uri.getPath();
            String[] arr = path.split("/");
            uuid = arr[arr.length - 1];
        } catch (URISyntaxException e) { /* Ignore */}
        return uuid;
    }


    /**
     * Removes every dash first, so "AB-CD-EF" and "ABCDEF" hash the same. Config.FROM_ME_CHAR2 is
     * prepended and the result goes through getSha256.
     */
    public static String getCouponHash(String coupon) {
        coupon = coupon.replace("-", "");
        final String surround = Config.FROM_ME_CHAR2 + coupon;

        return getSha256(surround);
    }


    /**
     * Same prefix-then-SHA-256 scheme as getSKU, with no dash removal.
     */
    @Nullable
    public static String getCItem(String item) {
        final String surround = Config.FROM_ME_CHAR2 + item;
        return getSha256(surround);
    }


    /**
     * Returns the TelephonyManager device identifier, or null when no context is given.
     */
    @Nullable
    public static String getImei(@Nullable Context context) {
        if (null == context) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }


    /**
     * Prepends Config.FROM_ME_CHAR2 to the item and returns its SHA-256 as 64 lowercase hex
     * digits.
     */
    public static String getSKU(String item) {
        final String surround = Config.FROM_ME_CHAR2 + item;
        return getSha256(surround);
    }


    /**
     * Hashes the string's default-charset bytes with SHA-256.
     */
    public static String getSha256(String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        digest.update(str.getBytes());
        byte messageDigest[] = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : messageDigest)
            hexString.append(Integer.toString((aMessageDigest & 0xFF) + 0x100, 16).substring(1));

        // Builds the returned hex string. Each byte is masked to 0..255 and padded to two digits,
        // so 0x0F gives "0f" and -1 gives "ff".
        StringBuilder sb = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            final int unsignedVal = 0xff & aMessageDigest;
            final String hexVal = Integer.toHexString(unsignedVal);
            if (hexVal.length() == 1) {
                sb.append('0');
            }
            sb.append(hexVal);
        }


        return sb.toString();
    }


    /**
     * Unlike the rest of the class, this is an instance method. It feeds the UTF-8 salt and then
     * the UTF-8 password into one SHA-512 digest and returns 128 lowercase hex digits, or null if
     * the algorithm or the charset is unavailable.
     */
    @Nullable
    public String getSha512SecurePassword(String passwordToHash, String salt) {
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            //Add salt bytes to digest
            md.update(salt.getBytes("UTF-8"));
            //Get the hash's bytes
            byte[] bytes = md.digest(passwordToHash.getBytes("UTF-8"));
            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< bytes.length ;i++)
            {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            //Get complete hashed password in hex format
            generatedPassword = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return generatedPassword;
    }


    /**
     * Returns the provider metadata AppWidgetManager holds for this id, or null when the id is not
     * bound.
     */
    @Nullable
    public static AppWidgetProviderInfo getProviderInfo(@NonNull Context context, int widgetId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        return widgetManager.getAppWidgetInfo(widgetId);
    }


    /**
     * Two lowercase hex digits per byte, high nibble first, so the output is twice the input
     * length.
     */
    @NonNull
    public static String bytesToHex(@NonNull byte[] data) {
        char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' } ;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends negative bytes and & 0x0f drops those high bits. Byte 0xA5
            // (-91) gives index 10 and then 5, so "a5".
            buf.append(hexArray[(data[i] >> 4) & 0x0f]);
            buf.append(hexArray[data[i] & 0x0f]);
        }

        return buf.toString();
    }


    /**
     * Shows an indeterminate, non-cancelable dialog with a title and message and remembers it in
     * ringProgressDialog.
     */
    public static ProgressDialog showProgessDialog(@NonNull Context context, @NonNull String sTitle, @NonNull String sMsg) {
        ringProgressDialog = ProgressDialog.show(context, sTitle, sMsg, true);
        ringProgressDialog.setCancelable(false);
        return ringProgressDialog;
    }


    /**
     * Shows a dialog with a transparent window and the custom progressdialog layout. It is held
     * only in a local variable, so hideProgessDialog does not close it and the caller must dismiss
     * the returned object.
     */
    public static ProgressDialog showProgessDialog(@NonNull Context context) {
        ProgressDialog ringProgressDialog = new ProgressDialog(context);

        try {
            // ProgressDialog installs its own layout when it is first shown, so setContentView
            // runs after show() to replace it. A BadTokenException, raised when the context's
            // window is gone, is swallowed and setup continues.
            ringProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            /* Ignore */
        }

        ringProgressDialog.setCancelable(false);
        ringProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ringProgressDialog.setContentView(R.layout.progressdialog);
        return  ringProgressDialog;
    }


    /**
     * Dismisses only the dialog from the three-argument overload and ignores the
     * IllegalArgumentException thrown when its window is no longer attached. The reference is not
     * cleared.
     */
    public static void hideProgessDialog() {
        if(ringProgressDialog != null) {
            try {
                ringProgressDialog.dismiss();
            } catch(IllegalArgumentException iae) {}
        }
    }


    /**
     * Resolves the string resource and shows it as a long toast.
     */
    public static void showInfo(@NonNull Activity activity, int resId) {
        String msg = activity.getString(resId);
        showInfo(activity, msg);
    }


    public static void showInfo(@NonNull Context context, int resId) {
        String msg = context.getString(resId);
        showInfo(context, msg);
    }


    /**
     * The cast sends the call to the Context overload instead of back into this method.
     */
    public static void showInfo(@NonNull Activity activity, @NonNull String msg) {
        showInfo((Context)activity, msg);
    }


    public static void showInfo(@NonNull Context context, @NonNull String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Returns local time as an HHMM integer, the same scale timeToInt produces, e.g. 19:45 gives
     * 1945 and 00:07 gives 7.
     */
    public static int currentTimeToInt()
    {
        Calendar now = Calendar.getInstance();
        String time = (now.get(Calendar.HOUR_OF_DAY) * 100) + now.get(Calendar.MINUTE) + "";
        return Integer.parseInt(time);
    }


    /**
     * Parses a 12-hour US string and returns it on the HHMM scale. "07:45 PM" gives hour 19 and
     * minutes "45", joined to 1945; "12:05 AM" gives hour 0, so "005" and 5. Null, empty or
     * unparsable input returns -1, which getBitmapWeather replaces with defaults.
     */
    public static int timeToInt(@NonNull String strTime)
    {
        if(strTime == null || strTime.equals("")) return -1;

        int intTime = -1;
        SimpleDateFormat time12 = new SimpleDateFormat("hh:mm a", Locale.US);

        try {
            Date dateTime = time12.parse(strTime);
            Calendar cal24 = Calendar.getInstance(new Locale("de", "DE"));
            cal24.setTime(dateTime);
            String strHour = cal24.get(Calendar.HOUR_OF_DAY) + "";
            // Minutes are zero-padded so 19:05 becomes "1905" rather than "195".
            String strMin = String.format("%02d", cal24.get(Calendar.MINUTE));
            String time = strHour + strMin;
            intTime = Integer.parseInt(time);
        } catch (ParseException e) { /*Ignore*/ }

        return intTime;
    }


    /**
     * Turns a 12-hour US string such as "07:05 PM" into the widget's display format, in a fixed
     * order of steps. The system 24-hour setting picks kk:mm or hh:mm and an AM/PM marker, and
     * showAmPm off clears the marker. FMT_12 then forces hh:mm and restores the marker, a missing
     * leading zero turns hh:mm into h:mm, and FMT_24 overrides everything. With FMT_12, the marker
     * on and no leading zero, the input gives "7:05 PM" when the locale's markers are AM and PM.
     */
    @NonNull
    public static String timeToLocal(@NonNull Context context, @NonNull String strTime) {
        if(strTime == null || strTime.equals("")) return "";
        String hoursFormat = "kk:mm";

        SimpleDateFormat time12 = new SimpleDateFormat("hh:mm a", Locale.US);
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] amPmStrings = symbols.getAmPmStrings();
        String am = amPmStrings[0].toUpperCase();
        String pm = amPmStrings[1].toUpperCase();
        String strAmPm;
        boolean isAm;
        Settings settings = Settings.getInstance(context);

        try {
            Date dateTime = time12.parse(strTime);
            Calendar cal24 = Calendar.getInstance();
            cal24.setTime(dateTime);

            hoursFormat = is24HourFormat(context) ? "kk:mm" : "hh:mm";
            strAmPm = "";
            if(!is24HourFormat(context)) {
                isAm = (cal24.get(Calendar.AM_PM) == Calendar.AM);
                strAmPm = isAm ? am : pm;
            }

            if(!settings.shouldShowAmPm()) {
                strAmPm = "";
            }

            if(settings.getTimeFormat() == Settings.FMT_12) {
                hoursFormat = "hh:mm";

                if(settings.shouldShowAmPm()) {
                    isAm = (cal24.get(Calendar.AM_PM) == Calendar.AM);
                    strAmPm = isAm ? am : pm;
                }
            }

            if(!settings.hasLeadingZero() && hoursFormat.equals("hh:mm")) {
                hoursFormat = "h:mm";
            }

            // Applied last, so a 24-hour setting wins even after the leading-zero step.
            if(settings.getTimeFormat() == Settings.FMT_24)
                hoursFormat = "kk:mm";

            String timeString = DateFormat.format(hoursFormat, cal24).toString();
            // The marker is joined with a space even when it is empty, so a result without a
            // marker ends in a space. On a parse failure the input comes back unchanged.
            strTime = timeString + " " + strAmPm;
        } catch (ParseException e) { /*Ignore*/}

        return strTime;
    }


    /**
     * The cast sends the check to the Context overload.
     */
    public static boolean isConnected(@NonNull Activity activity) {
        return isConnected((Context)activity);
    }


    /**
     * True only when an active network reports CONNECTED. Any exception, such as a missing
     * service, gives false.
     */
    public static boolean isConnected(@NonNull Context context) {
        try {
            ConnectivityManager conManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                return true;
            }
        } catch(Exception e) { /*Ignore*/ }

        return false;
    }


    /**
     * Finds the condition whose code matches, ignoring case, in the cached table and fills in its
     * day and night icon ids from mipmap names. The returned object is the cached instance, so
     * these setters change the shared table. A null code, a missing table or no match returns
     * null.
     */
    public static Condition getWWOCondition(@NonNull Context context, String code)
    {
        if(code == null) return null;

        WWOConditionCode wwoConds = Utils.getWWOConditions(context);
        if(wwoConds == null || wwoConds.getCodes() == null) return null;

        for(Condition cond : wwoConds.getCodes().getCondition()) {
            if(cond.getCode().equalsIgnoreCase(code)) {

                try {
                    // getIdentifier returns 0 for an unknown name, so a missing icon leaves the id
                    // at 0 rather than throwing.
                    int day_ressource = Utils.getResourceId(context, cond.getDay_icon(), "mipmap", context.getPackageName());
                    cond.setIconRessourceDay(day_ressource);
                } catch(Exception e)
                { /* Ignore */ }

                try {
                    int night_ressource = Utils.getResourceId(context, cond.getNight_icon(), "mipmap", context.getPackageName());
                    cond.setIconRessourceNight(night_ressource);
                } catch(Exception e)
                { /* Ignore */ }

                return cond;
            }
        }

        return null;
    }


    public static WWOLanguage getWWOLanguage(@NonNull Context context, String strOverheadCode)
    {
        // Matches the default locale's country code, e.g. "DE", and not its language, together
        // with the overhead code. Both comparisons ignore case.
        String langISO = Locale.getDefault().getCountry();
        if(langISO == null) return null;

        WWOLanguage[] languages = Utils.getWWOLanguages(context);
        if(null == languages) return null;

        for(final WWOLanguage language : languages) {
            if(language.getLang_iso().equalsIgnoreCase(langISO)) {
                if(language.getOverhead_code().equalsIgnoreCase(strOverheadCode)) {
                    return language;
                }
            }
        }

        return null;
    }


    @Nullable
    public static WWOConditionCode getWWOConditions(@NonNull Context context) {
        // Parsed once per process. A failed read leaves the field null, so the next call tries
        // again.
        if(Utils.WWOCOND_CODE != null) return Utils.WWOCOND_CODE;

        String strJSON = Utils.parseFileToString(context, "wwo_cond.json");
        if(strJSON != null) {
            Gson gson = new Gson();
            Utils.WWOCOND_CODE = gson.fromJson(strJSON, WWOConditionCode.class);

            return Utils.WWOCOND_CODE;
        }

        return null;
    }


    @Nullable
    public static WWOLanguage[] getWWOLanguages(@NonNull Context context) {
        // Same lazy cache as getWWOConditions, applied to the language list.
        if(Utils.WWO_LANGS != null) return Utils.WWO_LANGS;

        String strJSON = Utils.parseFileToString(context, "wwo_lang.json");
        if(strJSON != null) {
            Gson gson = new Gson();
            Utils.WWO_LANGS = gson.fromJson(strJSON, WWOLanguage[].class);
            return Utils.WWO_LANGS;
        }

        return null;
    }


    /**
     * Reads a text asset into one string with the line breaks dropped, which JSON tolerates. It
     * first tries a folder named after the default language, e.g. "de/wwo_cond.json". On an
     * IOException it falls back to the root asset read as UTF-8; on any other exception, to the
     * root asset read as ISO-8859-1. Returns null if the fallback also fails, and "" when context
     * is null.
     */
    public static String parseFileToString(@NonNull Context context, @NonNull String strFileName) {
        if(context == null) return "";

        AssetManager assetManager;
        BufferedReader reader;
        InputStream in;
        StringBuilder out = new StringBuilder();
        String line;
        String strLang = Locale.getDefault().getLanguage();

        try {
            assetManager = context.getAssets();
            in = assetManager.open(strLang + "/" + strFileName);

            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while((line = reader.readLine()) != null) {
                out.append(line);
            }

            reader.close();

            return out.toString();
        } catch (IOException ioe) {
            try {
                assetManager = context.getAssets();
                in = assetManager.open(strFileName);
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while((line = reader.readLine()) != null) {
                    out.append(line);
                }

                reader.close();

                return out.toString();
            } catch (IOException ioee) {
                return null;
            }
        } catch(Exception e) {
            try {
                assetManager = context.getAssets();
                in = assetManager.open(strFileName);

                reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

                while((line = reader.readLine()) != null) {
                    out.append(line);
                }

                reader.close();

                return out.toString();
            } catch (IOException ioee) {
                return null;
            }
        }
    }


    /**
     * getIdentifier returns 0 when no resource has that name; -1 comes back only when the lookup
     * throws.
     */
    public static int getResourceId(Context context, String pVariableName, String pResourcename, String pPackageName)
    {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Reads a static int field, such as a generated resource id, by reflection. For a static field
     * the object passed to getInt is ignored. Any failure, including an unknown name, gives -1.
     */
    public static int getResId(String pVariableName, Class<?> pClass) {
        try {
            Field idField = pClass.getDeclaredField(pVariableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * False when there is no active network.
     */
    public static boolean isNetworkTypeWifi(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) return false;

        int type = info.getType();
        return (type == ConnectivityManager.TYPE_WIFI);
    }


    public static String getFaviconUrlHash(String strUrl)
    {
        URL url = null;
        try {
            url = new URL(strUrl);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        final String strFavIconUrl = url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico";
        return Utils.getSHA1(strFavIconUrl);
    }


    /**
     * Same favicon address as getFaviconUrlHash, without hashing.
     */
    public static String getFaviconUrl(String strUrl)
    {
        URL url = null;
        try {
            url = new URL(strUrl);
            return url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Recursive Fibonacci with fib(0)=0 and fib(1)=fib(2)=1, e.g. 6 gives 8.
     */
    public static int fibonacciRecursion(int n) {
        if (n == 0) { return 0; }
        if (n == 1 || n == 2) { return 1; }
        return fibonacciRecursion(n-2) + fibonacciRecursion(n-1);
    }


    /**
     * Recursive Fibonacci on longs, starting from fib(0)=0 and fib(1)=1.
     */
    public static long fib(long n) {
        if (n == 0 || n == 1) {
            return n;
        }

        return fib(n-1) + fib(n-2);
    }


    /**
     * True only when splashCount is an even Fibonacci number: 2, 8, 34, 144 and so on. The loop
     * walks fib(1) up to fib(N) and stops at the first value above the count. So 8 matches fib(6)
     * and is even, giving true; 5 matches but is odd; 4 meets fib(5)=5 first and returns false. A
     * count of 1 matches fib(1) and fib(2), is odd both times, and ends at fib(3)=2.
     */
    public static boolean shouldShow(long splashCount) {
        long fib;
        for (int i = 1; i<=N; i++) {
            fib = fib(i); // calculate the value

            if (fib == splashCount) {
                Log.e(LOG_TAG, "Index: " + fib);
                if (splashCount%2 == 0) {
                    Log.e(LOG_TAG, "Show Index: " + fib);
                    return true;
                }
            } else if (fib > splashCount) {
                return false;
            }
        }

        return false;
    }


    /**
     * Looks up a drawable id by name in this package, or 0 when there is none.
     */
    public static int getDrawable(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }


    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed or flushed here,
     * and an exception ends the copy silently, so the output may be partial.
     */
    public static void CopyStream(@NonNull InputStream is, @NonNull OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            for(;;)
            {
                int count = is.read(bytes, 0, buffer_size);
                if(count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){ /* Ignore */ }
    }


    /**
     * Uses the default background drawable and no parent view.
     */
    public static Bitmap buildImage(@NonNull Context context, final int color, @NonNull Settings settings) {
        return buildImage(context, null, color, settings, null);
    }


    /**
     * Renders the widget overlay. The background drawable only sets the canvas size and is not
     * drawn itself; the result is a transparent ARGB_4444 bitmap, widened on large layouts by 80
     * dp and heightened by 80 dp times the height ratio. The time string is measured and its
     * bounds stored in Settings. AM/PM, battery, temperature, weather icon and city are painted at
     * Settings positions, which are in dp and scaled by density.
     */
    public static Bitmap buildImage(@NonNull Context context, Bitmap bgFile, final int color, @NonNull Settings settings, ViewGroup parent) {
        Bitmap output;
        Resources resources = context.getResources();
        boolean isLargeClockWidget = settings.isLargeLayout();
        if(bgFile == null)
            bgFile = !isLargeClockWidget ? BitmapFactory.decodeResource(resources, R.drawable.bg2) : BitmapFactory.decodeResource(resources, R.drawable.bg2_large);

        final int width = bgFile.getWidth();
        final int height = bgFile.getHeight();

        float ratio = height / Math.max(1, width);
        String strDate = "";
        String strTemp = "";
        String hoursFormat;
        String strAmPm, strLastMessage;

        strLastMessage = settings.getLastMessage();

        float density = resources.getDisplayMetrics().density;
        final int insetX = isLargeClockWidget ? (int) (80.0f * density) : 0;
        final int insetY = isLargeClockWidget ? (int) ((80.0f * ratio) * density) : 0;

        final int base_x = settings.getTextPosX();
        final int base_y = settings.getTextPosY();
        final int base_x2 = settings.getTempPosX();
        final int base_y2 = settings.getTempPosY();
        final float fontTimeSize = settings.getTimeFontSize();
        final float fontDateSize = settings.getDateFontSize();
        final float fontTempSize = settings.getTempFontSize();
        // The icon size key is the temperature scale plus 0.3, used to look up Config's weather
        // resource maps.
        final float tempWeatherSize = fontTempSize + 0.3f;

        final boolean hasShadow = settings.hasShadow();

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] amPmStringsIntern = symbols.getAmPmStrings();
        String AMP = amPmStringsIntern[0].toUpperCase();
        String PMP = amPmStringsIntern[1].toUpperCase();

        hoursFormat = is24HourFormat(context) ? "kk:mm" : "hh:mm";
        strAmPm = "";
        if(!is24HourFormat(context)) {
            boolean isAm = (date.get(Calendar.AM_PM) == Calendar.AM);
            strAmPm = isAm ? AMP : PMP;
        }

        if(!settings.shouldShowAmPm())
            strAmPm = "";

        if(settings.getTimeFormat() == Settings.FMT_12) {
            hoursFormat = "hh:mm";

            if(settings.shouldShowAmPm()) {
                boolean isAm = (date.get(Calendar.AM_PM) == Calendar.AM);
                strAmPm = isAm ? AMP : PMP;
            }
        }

        if(!settings.hasLeadingZero() && hoursFormat.equals("hh:mm"))
            hoursFormat = "h:mm";

        if(settings.getTimeFormat() == Settings.FMT_24)
            hoursFormat = "kk:mm";

        strTemp = settings.getTemp();

        String strTime = (String) DateFormat.format(hoursFormat, date);
        String DOW = (String) DateFormat.format("EEEE", date);
        String DAY = (String) DateFormat.format("dd", date);
        String MON = (String) DateFormat.format("MMMM", date);
        String YEA = (String) DateFormat.format("yyyy", date);

        // Created before the empty check, so with shouldShowEmpty the caller gets a fully
        // transparent bitmap of the right size.
        output = Bitmap.createBitmap(bgFile.getWidth() + insetX, bgFile.getHeight() + insetY, Bitmap.Config.ARGB_4444);
        if(settings.shouldShowEmpty()) return output;

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + settings.getTimeFont());

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Time text size, e.g. 110 × 1.2 × 2.0 = 264 px.
        paint.setTextSize(FNT_SIMPLE[TIME] * fontTimeSize * density);
        paint.setTextAlign(Paint.Align.CENTER);

        if(hasShadow)
            paint.setShadowLayer(4, 1, 1, Color.BLACK);

        // Bounds and metrics are taken at time size, before the size changes for AM/PM. The
        // background band and ampmX below depend on them.
        Rect boundTime = new Rect();
        Paint.FontMetrics fmTemp = new Paint.FontMetrics();
        paint.getTextBounds(strTime, 0, strTime.length(), boundTime);
        paint.getFontMetrics(fmTemp);
        settings.setTimeWidgetBound(boundTime);


        int bg_alpha = settings.getBGAlpha();
        // Draws a black band with the chosen alpha across the full width. It starts 50 px above
        // the font's top metric and reaches h + 20 px below its bottom metric. h is 55 by default,
        // 250 with the date, plus 105 with the city, so date and city give 355.
        if(bg_alpha > 0) {
            int h = 55;
            if(settings.shouldShowDate())
                h = 250;

            if(settings.shouldShowCity())
                h += 105;

            Paint paint2 = new Paint();
            paint2.setARGB(bg_alpha, 0, 0, 0);
            Rect r = new Rect(0, (int)(base_y * density + fmTemp.top - 50),
                bgFile.getWidth() + insetX, (int) (base_y * density + fmTemp.bottom + h + 20));
            canvas.drawRect(r, paint2);
        }

        // When a parent view is given, its padding comes from the stored text padding minus the
        // fixed offsets 152 and 108.
        if(parent != null) {
            Log.d(LOG_TAG, ">>>>>>>>>>>> buildImage | TextPaddingLeft: " + settings.getTextPaddingLeft());
            Log.d(LOG_TAG, ">>>>>>>>>>>> buildImage | TextPaddingTop: " + settings.getTextPaddingTop());
            parent.setPadding(settings.getTextPaddingLeft() - 152, settings.getTextPaddingTop() - 108, 0, 0);
        }

        // AM/PM and battery share this smaller size, 20 × time scale × density.
        paint.setTextSize(FNT_SIMPLE[AMPM] * fontTimeSize * density);
        settings.setTimeWidgetPosition(new Rect(base_x, base_y, boundTime.right, boundTime.bottom));

        //ampm correction
        int y_correct = 0;
        // Raises the marker for bigger time fonts by exact float match: 1.2 gives 6 dp, 1.3 gives
        // 12, above 1.4 gives 20. Any other size above 1.0, including 1.4 itself, gets 0.
        if(fontTimeSize > 1.0f){
            if(fontTimeSize == 1.2f)
                y_correct = 6;
            else if(fontTimeSize == 1.3f)
                y_correct = 12;
            else if(fontTimeSize > 1.4f)
                y_correct = 20;
        }

        // The marker sits at half the time width past the base x, plus 30 dp. With base_x 100,
        // density 2.0 and a 300 px wide time, that is 200 + 150 + 60 = 410 px.
        int ampmX = (int) ((int) ((base_x * density) + (boundTime.width() / 2)) + (30 * density));
        int battX = ampmX + 20;
        float batteryLevel;
        Typeface tf_lite = Typeface.createFromAsset(context.getAssets(), "fonts/Light.ttf");
        Typeface tf_droid = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans.ttf");

        if(!settings.shouldApplyFontToAll())
            paint.setTypeface(tf_droid);

        // The baseline is 60 dp plus the correction above the time base, e.g. base_y 200 with
        // correction 6 gives 134 dp, which is 268 px at density 2.0.
        canvas.drawText(strAmPm, ampmX, (base_y - 60 - y_correct) * density, paint);
        if(settings.shouldShowBatteryLevel()) {
            batteryLevel = getBatteryLevel(context);
            // The percentage is truncated, so 87.9 prints as "87%".
            canvas.drawText(Float.valueOf(batteryLevel).intValue() + "%", battX, (base_y * density), paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(FNT_SIMPLE[DATE] * fontDateSize * density);

        String strLang = Locale.getDefault().getLanguage();
        strDate = DOW + ", " + MON + " " + DAY;
        if(strLang.equals("de"))
            strDate = DOW + ", " + DAY + ". " + MON;

        if(settings.getDateFormat() != null)
            strDate = new SimpleDateFormat(settings.getDateFormat(), context.getResources().getConfiguration().locale).format(new Date()).toString();

        boolean bShowMsg = settings.shouldShowMessage();
        if(strLastMessage != null && !strLastMessage.equals("") && bShowMsg)
        {
            paint.setTextSize(FNT_SIMPLE[MSG] * fontDateSize * density);
            paint.setColor((color & 0xFFFFFF) | 0xE0000000);
            paint.setColor(color);
        }

        // With no temperature the icon and city are skipped as well, leaving only the band, AM/PM
        // and battery.
        if(strTemp == null || strTemp.equals("")) {
            bgFile.recycle();
            return output;
        }

        // Temperature size in dp is 60 × scale, e.g. 72 dp for 1.2. The text is centred on the
        // stored temperature position with a degree sign appended.
        final float tempSize = FNT_SIMPLE[TEMP] * fontTempSize;
        paint.setTypeface(tf_lite);
        paint.setTextSize(tempSize * density);
        String strText = strTemp + '\u00B0';
        float x2 = base_x2;
        float y2 = base_y2;
        canvas.drawText(strText, x2 * density, y2 * density, paint);


        Paint.FontMetrics fmTemp2 = new Paint.FontMetrics();
        Rect bound = new Rect();
        paint.getFontMetrics(fmTemp2);
        paint.getTextBounds(strText, 0, strText.length(), bound);
        int h = getTextHeight(strText, paint);

        String weather_code = settings.getWeatherCode();
        Bitmap bm = getBitmapWeather(context, tempWeatherSize,  weather_code);
        if(bm != null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setColor(color);
            // A LightingColorFilter with multiplier 0 and add equal to color replaces each pixel's
            // RGB with the text colour and keeps its alpha. The icon becomes a flat silhouette in
            // that colour.
            paint.setColorFilter(new LightingColorFilter(0x00000000, color));


            if(hasShadow)
                paint.setShadowLayer(4, 1, 1, Color.BLACK);

            // Horizontal offset in dp for the known temperature sizes, less a further 10 dp, e.g.
            // scale 1.2 gives -39 - 10 = -49.
            int bmpTempX = getTempBitmapXAdjustment(fontTempSize);
            bmpTempX -= 10; //fixed value
            int bmpTempY = getTempBitmapYAdjustment(fontTempSize);

            // reducedDensity is 0.8 × density. With h 100 and density 2.0, the icon top sits 62 dp
            // above the temperature baseline once the value is truncated.
            double reducedDensity = (density - (0.2 * density));

            // Icon x in dp is the temperature x plus the offset minus the icon width in dp,
            // truncated. With x2 150, offset -49 and a 120 px icon at density 2.0, that is 150 -
            // 49 - 60 = 41 dp, drawn at 82 px.
            float bitmapWeatherX = (int) (bmpTempX + x2 - (bm.getWidth() / density));
            float bitmapWeatherY = (int) (base_y2 - (h / (reducedDensity)));
            canvas.drawBitmap(bm, (bitmapWeatherX * density), (bitmapWeatherY * density), paint);
        }

        // Only the text before the first comma is drawn, e.g. "Berlin, Germany" becomes "Berlin".
        String strCity = settings.getWeatherCity();
        strCity = getCityOnly(strCity);
        if(!settings.shouldShowCity() || strCity == null || strCity.equals("")) {
            bgFile.recycle();
            return output;
        }

        float cityTextSize = FNT_SIMPLE[CITY] * fontDateSize;

        paint.setTypeface(tf_lite);
        paint.setTextSize(cityTextSize * density);
        Rect bounds = new Rect();
        paint.getTextBounds(strCity, 0, strCity.length(), bounds);

        int intCityWidth = getTextWidth(strCity, paint);

        // City x in dp moves left by the text width in dp and back right by 20. y sits the
        // measured temperature height below the temperature baseline, e.g. h 44 at density 2.0
        // adds 22 dp.
        int cityX = (int) (x2 - (intCityWidth / density));
        cityX += 20;
        int cityY = (int) (y2 + (h / density));

        if(strCity != null && !strCity.equals(""))
            canvas.drawText(strCity, cityX * density, cityY * density, paint);

        if(bgFile != null)
            bgFile.recycle();

        return output;
    }


    /**
     * Same format choice as timeToLocal and buildImage, without the marker: the system setting,
     * then FMT_12, then the leading-zero rule, then FMT_24 last. FMT_12 with no leading zero gives
     * "h:mm"; FMT_24 gives "kk:mm" whatever else is set.
     */
    public static String getHoursFormat(@NonNull Context context, @NonNull Settings settings) {
        String hoursFormat = is24HourFormat(context) ? "kk:mm" : "hh:mm";

        if (settings.getTimeFormat() == Settings.FMT_12)
            hoursFormat = "hh:mm";

        if (!settings.hasLeadingZero() && hoursFormat.equals("hh:mm"))
            hoursFormat = "h:mm";

        if (settings.getTimeFormat() == Settings.FMT_24)
            hoursFormat = "kk:mm";

        return hoursFormat;
    }


    /**
     * Returns the date pattern held in Settings for this context.
     */
    public static String getDateFormat(@NonNull Context context) {
        String strDate;

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        String DOW = (String) DateFormat.format("EEEE", date);
        String DAY = (String) DateFormat.format("dd", date);
        String MON = (String) DateFormat.format("MMMM", date);
        String YEA = (String) DateFormat.format("yyyy", date);

        String strLang = Locale.getDefault().getLanguage();
        strDate = DOW + ", " + MON + " " + DAY;

        if (strLang.equals("de"))
            strDate = DOW + ", " + DAY + ". " + MON;

        // The pattern chosen in the settings (its default depends on the locale).
        return Settings.getInstance(context).getDateFormat();
    }


    /**
     * Same rendering as buildImage with these differences: the background always comes from the
     * layout, the height ratio uses float division, and the hours format comes from
     * getHoursFormat. The largest AM/PM correction needs exactly 1.4, and the Light font is loaded
     * only when a temperature is shown.
     */
    public static Bitmap buildImage_new(@NonNull Context context, final int color, @NonNull Settings settings) {
        Bitmap output;
        Resources resources = context.getResources();
        boolean isLargeClockWidget = settings.isLargeLayout();
        Bitmap bgFile = !isLargeClockWidget ? BitmapFactory.decodeResource(resources, R.drawable.bg2) : BitmapFactory.decodeResource(resources, R.drawable.bg2_large);
        final int width = bgFile.getWidth();
        final int height = bgFile.getHeight();

        // Float division keeps the ratio fractional. A 400×300 background gives 0.75, so a large
        // layout adds 60 dp of height.
        float ratio = (float) height / Math.max(1, width);
        String strDate = "";
        String strTemp = "";
        String hoursFormat;
        String strAmPm, strLastMessage;

        strLastMessage = settings.getLastMessage();

        float density = resources.getDisplayMetrics().density;
        final int insetX = isLargeClockWidget ? (int) (80.0f * density) : 0;
        final int insetY = isLargeClockWidget ? (int) ((80.0f * ratio) * density) : 0;

        final int base_x = settings.getTextPosX();
        final int base_y = settings.getTextPosY();
        final int base_x2 = settings.getTempPosX();
        final int base_y2 = settings.getTempPosY();
        final float fontTimeSize = settings.getTimeFontSize();
        final float fontDateSize = settings.getDateFontSize();
        final float fontTempSize = settings.getTempFontSize();
        final float tempWeatherSize = fontTempSize + 0.3f;

        final boolean hasShadow = settings.hasShadow();

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] amPmStringsIntern = symbols.getAmPmStrings();
        String AMP = amPmStringsIntern[0].toUpperCase();
        String PMP = amPmStringsIntern[1].toUpperCase();

        // The format string comes from getHoursFormat; the AM/PM marker is then worked out
        // separately with the same rules.
        hoursFormat = getHoursFormat(context, settings);
        strAmPm = "";
        if(!is24HourFormat(context)) {
            boolean isAm = (date.get(Calendar.AM_PM) == Calendar.AM);
            strAmPm = isAm ? AMP : PMP;
        }

        if(!settings.shouldShowAmPm())
            strAmPm = "";

        if(settings.getTimeFormat() == Settings.FMT_12) {
            if(settings.shouldShowAmPm()) {
                boolean isAm = (date.get(Calendar.AM_PM) == Calendar.AM);
                strAmPm = isAm ? AMP : PMP;
            }
        }

        strTemp = settings.getTemp();

        String strTime = (String) DateFormat.format(hoursFormat, date);
        String DOW = (String) DateFormat.format("EEEE", date);
        String DAY = (String) DateFormat.format("dd", date);
        String MON = (String) DateFormat.format("MMMM", date);
        String YEA = (String) DateFormat.format("yyyy", date);

        output = Bitmap.createBitmap(bgFile.getWidth() + insetX, bgFile.getHeight() + insetY, Bitmap.Config.ARGB_4444);
        if(settings.shouldShowEmpty()) return output;

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + settings.getTimeFont());

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(FNT_SIMPLE[TIME] * fontTimeSize * density);
        paint.setTextAlign(Paint.Align.CENTER);

        if(hasShadow)
            paint.setShadowLayer(4, 1, 1, Color.BLACK);

        Rect boundTime = new Rect();
        Paint.FontMetrics fmTemp = new Paint.FontMetrics();
        paint.getTextBounds(strTime, 0, strTime.length(), boundTime);
        paint.getFontMetrics(fmTemp);
        settings.setTimeWidgetBound(boundTime);


        int bg_alpha = settings.getBGAlpha();
        if(bg_alpha > 0) {
            int h = 55;
            if(settings.shouldShowDate())
                h = 250;

            if(settings.shouldShowCity())
                h += 105;

            Paint paint2 = new Paint();
            paint2.setARGB(bg_alpha, 0, 0, 0);
            Rect r = new Rect(0, (int)(base_y * density + fmTemp.top - 50),
                    width + insetX, (int) (base_y * density + fmTemp.bottom + h + 20));
            canvas.drawRect(r, paint2);
        }

        paint.setTextSize(FNT_SIMPLE[AMPM] * fontTimeSize * density);
        settings.setTimeWidgetPosition(new Rect(base_x, base_y, boundTime.right, boundTime.bottom));

        //ampm correction
        int y_correct = 0;
        // Exact float matches: 1.2 gives 6 dp, 1.3 gives 12, 1.4 gives 20, and every other size
        // gives 0.
        if(fontTimeSize > 1.0f){

            if(fontTimeSize == 1.2f)
                y_correct = 6;
            else if(fontTimeSize == 1.3f)
                y_correct = 12;
            else if(fontTimeSize == 1.4f)
                y_correct = 20;
        }
        int ampmX = (int) ((int) ((base_x * density) + (boundTime.width() / 2)) + (30 * density));
        int battX = ampmX + 20;
        // Marker baseline in dp, scaled to px when drawn.
        int ampmY = base_y - 60 - y_correct;
        float batteryLevel;
        Typeface tf_droid = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSans.ttf");

        if(!settings.shouldApplyFontToAll())
            paint.setTypeface(tf_droid);

        canvas.drawText(strAmPm, ampmX, ampmY * density, paint);

        if(settings.shouldShowBatteryLevel()) {
            batteryLevel = getBatteryLevel(context);
            canvas.drawText(Float.valueOf(batteryLevel).intValue() + "%", battX, (base_y * density), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(FNT_SIMPLE[DATE] * fontDateSize * density);

        String strLang = Locale.getDefault().getLanguage();
        strDate = DOW + ", " + MON + " " + DAY;
        if(strLang.equals("de"))
            strDate = DOW + ", " + DAY + ". " + MON;

        if(settings.getDateFormat() != null)
            strDate = new SimpleDateFormat(settings.getDateFormat(), context.getResources().getConfiguration().locale).format(new Date()).toString();

        boolean bShowMsg = settings.shouldShowMessage();
        if(strLastMessage != null && !strLastMessage.equals("") && bShowMsg)
        {
            paint.setTextSize(FNT_SIMPLE[MSG] * fontDateSize * density);
            paint.setColor((color & 0xFFFFFF) | 0xE0000000);
            paint.setColor(color);
        }

        if(strTemp == null || strTemp.equals("")) {
            bgFile.recycle();
            return output;
        }

        // Only the temperature and the city use this font, and it is loaded after the early return
        // for a missing temperature.
        Typeface tf_lite = Typeface.createFromAsset(context.getAssets(), "fonts/Light.ttf");
        final float tempSize = FNT_SIMPLE[TEMP] * fontTempSize;
        paint.setTypeface(tf_lite);
        paint.setTextSize(tempSize * density);
        String strText = strTemp + '\u00B0';
        float x2 = base_x2;
        float y2 = base_y2;
        canvas.drawText(strText, x2 * density, y2 * density, paint);


        Paint.FontMetrics fmTemp2 = new Paint.FontMetrics();
        Rect bound = new Rect();
        paint.getFontMetrics(fmTemp2);
        paint.getTextBounds(strText, 0, strText.length(), bound);
        int h = getTextHeight(strText, paint);

        String weather_code = settings.getWeatherCode();
        Bitmap bm = getBitmapWeather(context, tempWeatherSize,  weather_code);
        if(bm != null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);

            if (hasShadow)
                paint.setShadowLayer(4, 1, 1, Color.BLACK);

            int bmpTempX = getTempBitmapXAdjustment(fontTempSize);
            bmpTempX -= 10; //fixed value
            int bmpTempY = getTempBitmapYAdjustment(fontTempSize);

            double reducedDensity =  (density - (0.2 * density));

            float bitmapWeatherX = (int) (bmpTempX + x2 - (bm.getWidth() / density));
            // Icon top in dp is the temperature baseline minus h divided by 0.8 × density,
            // truncated. With density 3.0, h 120 and base_y2 150, that is 150 - 50 = 100 dp, or
            // 300 px.
            float bitmapWeatherY = (int) (base_y2 - (h / (reducedDensity)));

            // Colour and tint are set just before drawing, turning the icon into a flat silhouette
            // of the text colour as in buildImage.
            paint.setColor(color);
            paint.setColorFilter(new LightingColorFilter(0x00000000, color));
            canvas.drawBitmap(bm, (bitmapWeatherX * density), (bitmapWeatherY * density), paint);
        }

        String strCity = settings.getWeatherCity();
        strCity = getCityOnly(strCity);
        if(!settings.shouldShowCity() || strCity == null || strCity.equals("")) {
            bgFile.recycle();
            return output;
        }

        float cityTextSize = FNT_SIMPLE[CITY] * fontDateSize;

        // When an icon was drawn, paint is the fresh icon Paint, so the city uses the default
        // typeface with the tint filter. Otherwise it keeps the Light font.
        paint.setTextSize(cityTextSize * density);
        Rect bounds = new Rect();
        paint.getTextBounds(strCity, 0, strCity.length(), bounds);

        int intCityWidth = getTextWidth(strCity, paint);

        int cityX = (int) (x2 - (intCityWidth / density));
        cityX += 20;
        int cityY = (int) (y2 + (h / density));

        if(strCity != null && !strCity.equals(""))
            canvas.drawText(strCity, cityX * density, cityY * density, paint);

        if(bgFile != null)
            bgFile.recycle();

        return output;
    }


    /**
     * Returns bounds.right, the distance from the draw origin to the right edge of the glyphs,
     * e.g. left 3 and width 100 give 103.
     */
    public static int getTextWidth(String text, Paint paint) {
        // Get the text bounds
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.left + bounds.width();
    }


    /**
     * Returns bounds.bottom plus the bounds height. With top -40 and bottom 2 relative to the
     * baseline, that is 2 + 42 = 44.
     */
    public static int getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.bottom + bounds.height();
    }


    /**
     * Picks the weather icon for a numeric condition code and size key, using the night map
     * between sunset and sunrise. A non-numeric code, or no map for this size, gives null.
     */
    public static Bitmap getBitmapWeather(Context context, float key, String weatherCode) {
        int iWeatherCode;
        try {
            iWeatherCode = Integer.parseInt(weatherCode);
        } catch(NumberFormatException nfe) {
            return null;
        }

        // Current time on the HHMM scale that timeToInt uses, so the comparisons below are plain
        // integer ones.
        Calendar c24 = Calendar.getInstance(new Locale("de", "DE"));
        String strHour = c24.get(Calendar.HOUR_OF_DAY) + "";
        String strMin = String.format("%02d", c24.get(Calendar.MINUTE));
        String time = strHour + strMin;
        int intCurrentTime = Integer.parseInt(time);

        Map<?, ?> weatherRes;
        weatherRes = Config.WEATHER_RESOURCES_DAY;

        int sunset = Utils.timeToInt(Settings.getInstance(context).getSunset());
        int sunrise = Utils.timeToInt(Settings.getInstance(context).getSunrise());
        // Without stored times, sunset defaults to 20:00 and sunrise to 04:00. Night means after
        // sunset or up to and including sunrise, so 2130 and 0400 are night and 0401 is day.
        if(sunset == -1) sunset = 2000;
        if(sunrise == -1) sunrise = 400;
        if(intCurrentTime > sunset || intCurrentTime <= sunrise) {
            weatherRes = Config.WEATHER_RESOURCES_NIGHT;
        }

        // The outer map is keyed by the boxed float size, so the key must equal a stored key
        // exactly. The inner map turns the condition code into a drawable id.
        HashMap<?, ?> innerMap = (HashMap<?, ?>) weatherRes.get(key);
        if(innerMap == null || innerMap.isEmpty())
            return null;

        return BitmapFactory.decodeResource(context.getResources(), (Integer) innerMap.get(iWeatherCode));
    }


    /**
     * Decodes an asset image, or returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromAsset(@NonNull Context context, @NonNull String strName)
    {
        AssetManager assetManager = context.getAssets();
        Bitmap result = null;
        InputStream icon = null;

        try {
            icon = assetManager.open(strName);
            result = BitmapFactory.decodeStream(icon);
            icon.close();
        } catch (IOException e) {/*Ignore*/}

        return result;
    }


    private static boolean is24HourFormat(@NonNull Context context)
    {
        return android.text.format.DateFormat.is24HourFormat(context);
    }


    /**
     * Keeps the trimmed text before the first comma, e.g. "  Paris , FR" gives "Paris". Null and
     * empty input pass through. For "," split yields no segments, so the input comes back
     * unchanged.
     */
    public static String getCityOnly(String strCityWithCountry)
    {
        String[] segs;
        if(strCityWithCountry == null || strCityWithCountry.equals("")) return strCityWithCountry;

        segs = strCityWithCountry.split(",");
        if(segs.length > 0)
            strCityWithCountry = segs[0].trim();

        return strCityWithCountry;
    }


    /**
     * Broadcasts the update action stored in Settings, or the generic UPDATE action when none is
     * stored. A stored action outside the four known ones sends nothing at this step. Unless
     * context is null, sendWidgetUpdateBroadcast is called afterwards in every case.
     */
    public static void sendWidgetsUpdate(@NonNull Context context) {
        if(context == null) return;
        Intent intent;

        String strUpdateAction = Settings.getInstance(context).getUpdateAction();
        if(strUpdateAction == null || strUpdateAction.equals("")) {
            intent = new Intent("com.obvidex.clockwidget.action.UPDATE");
            context.sendBroadcast(intent);
        } else {
            if(strUpdateAction.equals(WidgetUpdateService.ACTION_UPDATE_NORMAL)) {
                intent = new Intent(strUpdateAction);
                context.sendBroadcast(intent);
            } else if(strUpdateAction.equals("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM")) {
                intent = new Intent("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM");
                context.sendBroadcast(intent);
            } else if(strUpdateAction.equals("com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1")) {
                intent = new Intent("com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1");
                context.sendBroadcast(intent);
            } else if(strUpdateAction.equals("com.obvidex.clockwidget.action.UPDATE_LARGE")) {
                intent = new Intent("com.obvidex.clockwidget.action.UPDATE_LARGE");
                context.sendBroadcast(intent);
            }
        }

        sendWidgetUpdateBroadcast(context);
    }


    /**
     * Sends the standard APPWIDGET_UPDATE broadcast with a boolean FromMe extra set to true.
     */
    public static void sendWidgetUpdateBroadcast(@NonNull Context context) {
        int lastAppWidgetId = Settings.getInstance(context).getLastAppWidgetId();
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Only the single widget id stored in Settings is listed in the broadcast.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { lastAppWidgetId });
        updateIntent.putExtra("FromMe", true);
        context.sendBroadcast(updateIntent);
    }


    /**
     * Converts dp to px through TypedValue and truncates, e.g. 10 dp at density 2.625 is 26.25,
     * returned as 26.
     */
    public static int dipToPixels(Context context, float dipValue)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }


    /**
     * Counts exact char matches. Null input returns -1, which is distinct from zero matches.
     */
    public static int countOccurence(String strStringToSearch, char chrCharToFind)
    {
        if(strStringToSearch == null)
            return -1;

        int count = 0;
        for (int i = 0; i < strStringToSearch.length(); i++) {
            if (strStringToSearch.charAt(i) == chrCharToFind)
                count++;
        }

        return count;
    }


    /**
     * Returns level / scale as a percentage, e.g. 45 of 50 gives 90.0. Missing extras, or an
     * IllegalArgumentException from registerReceiver, return 50.0.
     */
    public static float getBatteryLevel(@NonNull Context context) {
        Intent batteryIntent;
        int rawLevel;
        int scale;
        float level;

        try {
            // Registering a null receiver records nothing; it just returns the current sticky
            // ACTION_BATTERY_CHANGED intent.
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            rawLevel = batteryIntent.getIntExtra("level", -1);
            scale = batteryIntent.getIntExtra("scale", -1);
        } catch (IllegalArgumentException iae) {
            return 50.0f;
        }

        if(rawLevel == -1 || scale == -1) return 50.0f;
        level = (float) rawLevel / scale;
        return level * 100.0f;
    }


    /**
     * DST_IN with a colour whose alpha is the opacity keeps each pixel's colour and multiplies its
     * alpha by opacity / 255, so 128 halves an opaque image. Only the low byte counts, so 300 acts
     * as 44. A mutable bitmap is changed in place; an immutable one is first copied to ARGB_8888.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }


    /**
     * Maps the stored update action to a widget provider class. An empty or unknown action falls
     * back to GenericClockWidget; a null context returns null.
     */
    public static ComponentName getWidgetComponent(@NonNull Context context) {
        if(context == null) return null;
        ComponentName cn;

        String strUpdateAction = Settings.getInstance(context).getUpdateAction();
        if(strUpdateAction != null && strUpdateAction.equals("com.obvidex.clockwidget.action.ACTION_UPDATE_MEDIUM")) {
            cn = new ComponentName(context, GenericClockWidgetMedium.class);
        } else if(strUpdateAction != null && strUpdateAction.equals("com.obvidex.clockwidget.action.UPDATE_MEDIUM5x1")) {
            cn = new ComponentName(context, GenericClockWidgetMedium5x1.class);
        } else if(strUpdateAction != null && strUpdateAction.equals("com.obvidex.clockwidget.action.UPDATE_LARGE")) {
            cn = new ComponentName(context, GenericClockWidgetLarge.class);
        } else {
            cn = new ComponentName(context, GenericClockWidget.class);
        }

        return cn;
    }


    /**
     * Returns an account name that matches the email pattern and has type com.google. A match at
     * any position after the first returns at once. A match on the first account is kept but
     * replaced by any later match; no match or any exception gives null.
     */
    @SuppressLint("NewApi")
    @Nullable
    public static String getEmailAdress(Context context) {
        String emailSuggestion = null;
        ArrayList<String> addresses = new ArrayList<>();
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            int i = 0;
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches())
                    addresses.add(account.name);

                if (emailPattern.matcher(account.name).matches() && account.type != null && account.type.equals("com.google")) {
                    emailSuggestion = account.name;

                    if(i > 0) {
                        return emailSuggestion;
                    }

                }

                i++;
            }
        } catch(Exception e) { /*Ignore*/ }

        return emailSuggestion;
    }


    /**
     * Returns the MAC address that WifiInfo reports for the current connection.
     */
    public static String getMacAddress(Context c) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }


    /**
     * Runs the filter filterWithName gives for "sepia" through a fresh GPUImage and returns the
     * filtered bitmap. The next three helpers follow the same pattern with other names.
     */
    public static Bitmap applyLutFilter(Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter lutFilter  = filterWithName("sepia");
        gpuImage.setImage(source);
        gpuImage.setFilter(lutFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    public static Bitmap applyGrayScaleFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter grayscaleFilter  = filterWithName("grayscale");
        gpuImage.setImage(source);
        gpuImage.setFilter(grayscaleFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    public static Bitmap applyDocumentaryFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter docuFilter  = filterWithName("documentary");
        gpuImage.setImage(source);
        gpuImage.setFilter(docuFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    public static Bitmap applyPosterizeFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter posterFilter  = filterWithName("posterize");
        gpuImage.setImage(source);
        gpuImage.setFilter(posterFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    /**
     * Loads the supported filter list once and reuses it on later calls. A null context leaves it
     * untouched.
     */
    public static void initFilter(Context context) {
        if(context == null) return;
        if(mFilterList == null)
            mFilterList = GPUImageFilterTools.getSupporterFiltersList(context);
    }


    /**
     * Position of the stored filter name in the supported list, or -1 when it is not listed.
     */
    public static int getFilterIndex(@NonNull Context context) {
        initFilter(context);

        Settings settings = Settings.getInstance(context);
        String currentFilter = settings.getFilterName();
        return mFilterList.names.indexOf(currentFilter);
    }


    public static String[] getFiltersName(@NonNull Context context) {
        initFilter(context);
        return GPUImageFilterTools.getFiltersName(mFilterList);
    }


    /**
     * Builds one filter for the name stored in Settings, reading Settings itself when none is
     * passed. An empty or unknown name gives null.
     */
    public static GPUImageFilter getFilterType(@NonNull Context context, Settings settings) {
        initFilter(context);
        if(settings == null) settings = Settings.getInstance(context);
        GPUImageFilter filter = null;
        String currentFilter = settings.getFilterName();

        if(mFilterList == null || currentFilter == null || currentFilter.equals(""))
            return null;

        int index = mFilterList.names.indexOf(currentFilter);
        if(index == -1) return null;
        try {
            filter = GPUImageFilterTools.createFilterForType(context, mFilterList.filters.get(index));
        } catch(IndexOutOfBoundsException e) { /*Ignore*/ }

        return filter;
    }


    /**
     * Same lookup as getFilterType, for an explicit name.
     */
    public static GPUImageFilter getFilterByName(@NonNull Context context, String currentFilter) {
        initFilter(context);
        GPUImageFilter filter = null;
        if(mFilterList == null || currentFilter == null || currentFilter.equals(""))
            return null;

        int index = mFilterList.names.indexOf(currentFilter);
        if(index == -1) return null;
        try {
            filter = GPUImageFilterTools.createFilterForType(context, mFilterList.filters.get(index));
        } catch(IndexOutOfBoundsException e) { /*Ignore*/ }

        return filter;
    }


    /**
     * Delegates to getFilterType with Settings read from the context.
     */
    public static GPUImageFilter getFiterType(@NonNull Context context) {
        initFilter(context);
        return getFilterType(context, null);
    }


    /**
     * Passes no Settings, so stored settings are read only when WidgetService has no filter list.
     */
    public static Bitmap applyFilter(@NonNull Context context, Bitmap source) {
        return applyFilter(context, source, null);
    }


    /**
     * Turns the stored filter setting into an ordered list. A comma-separated value is split
     * without trimming, unknown names are skipped, and "Vignette" always moves last, so
     * "Vignette,A,B" yields A, B, Vignette when all three are known. A single name gives at most
     * one filter, and a null setting gives an empty list.
     */
    public static List<GPUImageFilter> getFilter(@NonNull Context context, Settings settings) {
        initFilter(context);
        List<GPUImageFilter> filters = new ArrayList<>();

        if(settings == null) settings = Settings.getInstance(context);
        String currentFilter = settings.getFilterName();

        if(currentFilter != null && currentFilter.contains(",")) {
            String[] filterNames = currentFilter.split(",");

            GPUImageFilter vignetteFilter = null;
            for(String filterName : filterNames) {
                if(filterName.equals("Vignette")) {
                    vignetteFilter = getFilterByName(context, filterName);
                } else {
                    GPUImageFilter filter = getFilterByName(context, filterName);
                    if(filter != null)
                        filters.add(filter);
                }
            }

            if(vignetteFilter != null) {
                filters.add(vignetteFilter);
            }

        } else if(currentFilter != null){
            GPUImageFilter filter = getFilterByName(context, currentFilter);
            if(filter != null)
                filters.add(filter);
        }

        return filters;
    }


    /**
     * Decodes the shared slide's base64 image, saves it through Settings under an address from
     * getPersonalImageUrl, clears image64 and gives the slide the next background index. The same
     * Slide object is changed and returned. Returns null when there is no image or decoding yields
     * no bitmap; invalid base64 throws from bitmapFromBase64.
     */
    @Nullable
    public static Slide convertImageFromShare(@NonNull Context context, Slide shareSlide) {
        if(shareSlide == null || shareSlide.getImage64() == null)
            return null;

        Bitmap bitmap = bitmapFromBase64(shareSlide.getImage64());
        if(bitmap == null) return null;

        // The address is built from the sender's index, so it is computed before setIndex replaces
        // that index below.
        String shareUrl = getPersonalImageUrl(shareSlide.getIndex(), shareSlide.getUser(), shareSlide.getFilename());
        Settings.getInstance(context).saveBmp(bitmap, shareUrl);
        shareSlide.setImage(shareUrl);
        shareSlide.setImage64("");
        shareSlide.setIndex(Settings.getInstance(context).getMaxBackgroundIndex() + 1);
        // The sender's row id means nothing here; a new one is given on insert.
        shareSlide.setId(null);

        return shareSlide;
    }


    /**
     * The file name is the SHA-1 of "my" + user + fileName + id, so the same inputs always give
     * the same address.
     */
    public static String getPersonalImageUrl(int id, String user, String fileName) {
        String hash = getSHA1("my" + user + fileName + id);
        return "http://app-backend.example/img/widgets/99/" + hash + ".jpg";
    }


    /**
     * Fills filename (the text after the last '/') and image64 from the service's cached
     * background bitmap, changing the slide that was passed in. Returns null when there is no
     * image path or no bitmap. Other exceptions are printed and the slide is returned as it stood.
     */
    @Nullable
    public static Slide convertImageForSend(Slide slide) {
        if(slide == null || slide.getImage() == null || slide.getImage().equals(""))
            return null;

        try {
            Bitmap bitmap = WidgetService.getInstance().getBackgroundBmp(slide.getImage());
            if(bitmap == null) return null;
            int lastIndex = slide.getImage().lastIndexOf("/");
            String fileName = slide.getImage().substring(lastIndex + 1);
            slide.setFilename(fileName);
            slide.setImage64(base64FromBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return slide;
    }


    /**
     * Builds the string form of a slide for sending. Numbers become decimal text, and a null id
     * becomes "null" through concatenation. Returns null for a null slide or when the service has
     * no bitmap for its image.
     */
    public static Map<String, String> slide2Map(@NonNull Slide slide) {

        if(slide == null) return null;
        Bitmap bitmap = WidgetService.getInstance().getBackgroundBmp(slide.getImage());

        if(bitmap == null)
            return null;

        int lastIndex = slide.getImage().lastIndexOf("/");
        String fileName = slide.getImage().substring(lastIndex + 1);
        Map<String, String> slideMap = new HashMap<>();
        slideMap.put("id", slide.getId() + "");
        slideMap.put("image", fileName);
        slideMap.put("image64", base64FromBitmap(bitmap));
        slideMap.put("user", slide.getUser());
        slideMap.put("large", slide.getLarge() + "");
        slideMap.put("width", slide.getWidth() + "");
        slideMap.put("height", slide.getHeight() + "");

        return slideMap;
    }


    /**
     * Encodes as JPEG at quality 80, then with Base64.DEFAULT, which inserts line breaks.
     * bitmapFromBase64 decodes this form.
     */
    public static String base64FromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return android.util.Base64.encodeToString(byteArrayImage, android.util.Base64.DEFAULT);
    }


    /**
     * Drops everything up to the first comma, so a prefix such as "data:image/jpeg;base64," is
     * removed. With no comma, indexOf gives -1 and the whole string is used. Bad base64 throws
     * IllegalArgumentException, and bytes that are not an image give null.
     */
    @Nullable
    public static Bitmap bitmapFromBase64(@NonNull String base64Content) throws IllegalArgumentException {
        int startUrlIndex = base64Content.indexOf(",");
        String cleanBase64 = base64Content.substring(startUrlIndex+1);
        byte[] decodedString = Base64.decode(cleanBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }


    /**
     * Applies the filters stored in the given Settings and ignores any list held by WidgetService.
     * Each filter runs on the previous filter's output, so order matters. With no source or no
     * filters, the input is returned.
     */
    public static Bitmap applySharedFilter(@NonNull Context context, Bitmap source, Settings settings) {
        Bitmap filteredBitmap = source;

        List<GPUImageFilter> filters = getFilter(context, settings);

        if(source == null || filters == null || filters.isEmpty()) return filteredBitmap;

        GPUImage gpuImage;
        for(GPUImageFilter filter : filters) {
            gpuImage = new GPUImage(context);
            gpuImage.setImage(filteredBitmap);
            gpuImage.setFilter(filter);
            filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        }

        return filteredBitmap;
    }


    /**
     * Uses the filter list cached by WidgetService when the service exists and has one. Otherwise
     * it builds the list from Settings, as applySharedFilter does.
     */
    public static Bitmap applyFilter(@NonNull Context context, Bitmap source, Settings settings) {
        Bitmap filteredBitmap = source;

        List<GPUImageFilter> filters = null;
        if(WidgetService.getInstance() != null)
            filters = WidgetService.getInstance().getFilters();

        if(filters == null) {
            filters = getFilter(context, settings);
        }

        if(source == null || filters == null || filters.isEmpty()) return filteredBitmap;

        GPUImage gpuImage;
        for(GPUImageFilter filter : filters) {
            gpuImage = new GPUImage(context);
            gpuImage.setImage(filteredBitmap);
            gpuImage.setFilter(filter);
            filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        }

        return filteredBitmap;
    }


    /**
     * "lomo" maps to a pixelation filter in filterWithName.
     */
    public static Bitmap applyLomoFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter lomoFilter  = filterWithName("lomo");
        gpuImage.setImage(source);
        gpuImage.setFilter(lomoFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    /**
     * "warm" maps to a crosshatch filter in filterWithName.
     */
    public static Bitmap applyWarmFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter warmFilter  = filterWithName("warm");
        gpuImage.setImage(source);
        gpuImage.setFilter(warmFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    public static Bitmap applyVignetteFilter(@NonNull Context context, Bitmap source) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter vignetteFilter  = filterWithName("vignette");
        gpuImage.setImage(source);
        gpuImage.setFilter(vignetteFilter);
        return gpuImage.getBitmapWithFilterApplied();
    }


    /**
     * Maps a short name to a GPUImage filter: sepia at intensity 0.85, grayscale, a white
     * monochrome at 0.8 for "documentary", posterize, pixelation for "lomo", crosshatch for
     * "warm", and a centred black vignette from 0.3 to 0.5 for "vignette". "noFilter" and unknown
     * names give a contrast filter at 0.5. A null name throws NullPointerException in the switch.
     */
    private static GPUImageFilter filterWithName (String name) {
        GPUImageFilter gpuImageFilter;
        switch (name) {
            case "sepia":
                gpuImageFilter = new GPUImageSepiaFilter(0.85f);
                break;
            case "grayscale":
                gpuImageFilter = new GPUImageGrayscaleFilter();
                break;
            case "documentary":
                gpuImageFilter = new GPUImageMonochromeFilter(0.8f, new float[] {1f, 1f, 1f, 1f} );
                break;
            case "posterize":
                gpuImageFilter = new GPUImagePosterizeFilter();
                break;
            case "lomo":
                gpuImageFilter = new GPUImagePixelationFilter();
                break;
            case "warm":
                gpuImageFilter = new GPUImageCrosshatchFilter();
                break;
            case "vignette":
                PointF vignetteCenter = new PointF();
                vignetteCenter.x = 0.5f;
                vignetteCenter.y = 0.5f;
                gpuImageFilter = new GPUImageVignetteFilter(vignetteCenter, new float[] {0f, 0f, 0f, 0f}, 0.3f, 0.5f);
                break;
            case "noFilter":
            default:
                gpuImageFilter = new GPUImageContrastFilter(0.5f);
                break;
        }
        return gpuImageFilter;
    }


    /**
     * These three pass fixed style numbers to BitmapFilter.changeStyle and return its result.
     */
    public static Bitmap getVintageEffect1(Bitmap bmpSrc)
    {
        return BitmapFilter.changeStyle(bmpSrc, 10);
    }


    public static Bitmap getVintageEffect2(Bitmap bmpSrc)
    {
        return BitmapFilter.changeStyle(bmpSrc, 20);
    }


    public static Bitmap getGrayScale(Bitmap bmpSrc)
    {
        return BitmapFilter.changeStyle(bmpSrc, 1);
    }


    /**
     * Returns the image with a reflection below it, 1.5 times the source height. Rows height and
     * height+1 get a gap drawn with the default opaque black paint, and the flipped lower half of
     * the source goes under it. A gradient applied with DST_IN fades the reflection's alpha from
     * 0x60 to zero. A 200×100 source gives 200×150, and the 50-row reflection starting at row 102
     * loses its last two rows at the edge.
     */
    public static Bitmap applyReflection(@NonNull Bitmap bmpSrc)
    {
        Bitmap bmpClone = Bitmap.createBitmap(bmpSrc);

        int width = bmpSrc.getWidth();
        int height = bmpSrc.getHeight();

        final int reflectionGap = 2;

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Takes only the lower half. height/2 rounds down, so a height of 101 takes rows 50..99
        // and skips the last row.
        Bitmap reflectionImage = Bitmap.createBitmap(bmpClone, 0, height/2, width, height/2, matrix, false);
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(bmpClone, 0, 0, null);

        Paint defaultPaint = new Paint();
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        LinearGradient shader = new LinearGradient(0, bmpClone.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap, 0x60ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
        return bitmapWithReflection;
    }


    /**
     *  Apply Glossy Effect
     *
     *  @param context Context
     *  @param image original image
     *
     *  @return Processed Bitmap
     */
    public static Bitmap getGlossy(@NonNull Context context, @NonNull Bitmap image) {
        // A null context returns the input unchanged. The overlay is drawn at its own width and
        // scaled to 75 px tall, or 150 px on large layouts. A mutable input is drawn on directly;
        // an immutable one is copied first.
        if(context == null) return image;
        int glossyHeight = 75;
        if(Settings.getInstance(context).isLargeLayout())
            glossyHeight = 150;

        final Bitmap outbmp = image.isMutable() ? image : image.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(outbmp);
        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        Bitmap glossyEffect = BitmapFactory.decodeResource(context.getResources(), R.drawable.glossy_ef);
        canvas.drawBitmap(glossyEffect, null, new Rect(0, 0, glossyEffect.getWidth(), glossyHeight), paint);

        return outbmp;
    }

    /**
     * Flattens a parsed location search response. Each entry of search_api.result yields a key
     * "area, region, country" that maps to its weatherUrl value. Each field is a list of maps with
     * a value entry, and the last one wins; a missing field shows as "null" in the key. The
     * LinkedHashMap keeps result order, and a repeated key keeps its first position but takes the
     * later URL.
     */
    public static Map<String, String> parseWeatherCityRequest(Map<?, ?> mapResponse) {
        Map<String, String> outMap = new LinkedHashMap<>();
        Object searchApi;
        @SuppressWarnings("rawtypes") List results, entries;

        if(mapResponse == null || mapResponse.isEmpty()) return outMap;
        if(!mapResponse.containsKey("search_api")) return outMap;

        searchApi = mapResponse.get("search_api");

        @SuppressWarnings("rawtypes")
        Map modelQuery = (Map)searchApi;
        results = (List)modelQuery.get("result");
        if(results == null || results.isEmpty()) return outMap;

        for(int i = 0; i < results.size(); i++) {
            String strRegion = null;
            @SuppressWarnings("rawtypes")
            Map valueMap;
            String strCountry = null;
            String strLocated = null;
            String strURLCurrent = null;

            valueMap = (Map) results.get(i);
            if(valueMap.containsKey("areaName")) {
                entries = (List) valueMap.get("areaName");
                for(Object objLocated : entries) {
                    @SuppressWarnings("rawtypes")
                    Map mapLocationValue = (Map) objLocated;
                    strLocated = (String) mapLocationValue.get("value");
                }
            }

            if(valueMap.containsKey("country")) {
                entries = (List) valueMap.get("country");
                for(Object objCountry : entries) {
                    @SuppressWarnings("rawtypes")
                    Map mapLocationValue = (Map)objCountry;
                    strCountry = (String) mapLocationValue.get("value");
                }
            }

            if(valueMap.containsKey("region")) {
                entries = (List) valueMap.get("region");
                for(Object objRegion : entries) {
                    @SuppressWarnings("rawtypes")
                    Map mapLocationValue = (Map)objRegion;
                    strRegion = (String) mapLocationValue.get("value");
                }
            }

            if(valueMap.containsKey("weatherUrl")) {
                entries = (List) valueMap.get("weatherUrl");
                for(Object objWeatherUrl : entries) {
                    @SuppressWarnings("rawtypes")
                    Map mapLocationValue = (Map)objWeatherUrl;
                    strURLCurrent = (String) mapLocationValue.get("value");
                }
            }


            String strKey = strLocated + ", " + strRegion + ", " + strCountry;
            outMap.put(strKey, strURLCurrent);
        }

        return outMap;
    }


    /**
     * Opens a plain-text share chooser with text as the subject and url as the body.
     */
    public static void share(@NonNull Context context, @NonNull String text, @NonNull String url, @NonNull String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, title));
    }


    /**
     * Shares Config.APP_LINK under the localized chooser title.
     */
    public static void shareApp(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, Config.APP_LINK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_this_app)));
    }


    public static void shareWidget(@NonNull Context context, @NonNull String text, @NonNull File file) {
    }

    /**
     * Multiplies by density, e.g. 24 dp at 3.0 gives 72 px. Returns -1 for a null context.
     */
    public static float dpToPx(@NonNull Context context, float dp) {
        if(context == null) return -1f;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.density);
    }


    /**
     * Inverse of dpToPx, e.g. 72 px at 3.0 gives 24 dp.
     */
    public static float pxToDp(@NonNull Context context, float px) {
        if(context == null) return -1f;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / (displayMetrics.density);
    }


    /**
     * Upper-cases the first character and lower-cases the rest in the default locale, e.g. "hELLO"
     * gives "Hello". An empty string is returned as is.
     */
    public static String capitalize(@NonNull String s) {
        if (s.length() == 0) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }


    public static void showSectionMenu(@NonNull Context context,
                                       @NonNull View sectionLayout,
                                       int menuId,
                                       PopupMenu.OnMenuItemClickListener
                                               onMenuItemClickListener,
                                       PopupMenu.OnDismissListener
                                               onDismissListener) {
        PopupMenu menu = new PopupMenu(context, sectionLayout);
        // Reaches the PopupMenu's private mPopup helper by reflection and calls its
        // setForceShowIcon(true) so item icons appear. If the field or method is missing, the
        // exception is printed and the menu still shows, without forced icons.
        try {
            Field[] fields = menu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuHelper = field.get(menu);
                    Class<?> classPopupHelper = Class.forName(
                            menuHelper.getClass().getName());
                    @SuppressWarnings("unchecked")
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inflation and listeners come after the reflection step. The dismiss listener is
        // optional.
        Menu menuSList = menu.getMenu();
        menu.getMenuInflater().inflate(menuId, menuSList);
        menu.setOnMenuItemClickListener(onMenuItemClickListener);
        if (onDismissListener != null)
            menu.setOnDismissListener(onDismissListener);
        menu.show();
    }


    /* method to convert hex data to byte array*/
    public static byte[] fromHexString(final String encoded) {
        // Two hex digits per byte, high digit first, e.g. "0aFF" gives {0x0A, (byte) 0xFF}. An odd
        // trailing digit is ignored because the length is halved downward.
        final byte[] result = new byte[encoded.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(encoded.charAt(2 * i), 16) << 4;
            result[i] = (byte) (Character.digit(encoded.charAt(2 * i + 1), 16) | high);
        }

        return result;
    }


    /**
     * Same lowercase two-digit output as bytesToHex, e.g. {-1, 10} gives "ff0a". Negative bytes
     * are moved into 0..255 by adding 256.
     */
    public static String toHexString(byte[] text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;

        while (i < text.length) {
            int j = text[i];
            if (j < 0)
                j = (j + 256) & 0xFF;
            // Values up to 15 need a leading zero, since toHexString prints them as one digit.
            if (j <= 15) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(j));
            i++;
        }

        return sb.toString();
    }


    public static String getReleaseVersion(@NonNull Context context) {
        return "1.157";
    }


    /**
     * Schedules the update broadcast every minute, starting one minute from now, on the RTC clock,
     * which does not wake a sleeping device. The PendingIntent uses request code 0 with
     * FLAG_UPDATE_CURRENT. Repeated calls therefore match the same intent, and AlarmManager
     * replaces the earlier alarm rather than adding another.
     */
    public static void launchAlarmManager(Context context) {
        if(context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(WidgetUpdateService.ACTION_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, pendingIntent);
    }


    /**
     * Returns the icon's horizontal offset in dp for the four known temperature scales, by exact
     * float match. Any other scale gives 0.
     */
    public static int getTempBitmapXAdjustment(final float fontTempSize) {
        int res = 0;

        // Offsets for the supported temperature font sizes
        if(fontTempSize == 1.7f)
            res = -56;
        else if(fontTempSize == 1.2f)
            res = -39;
        else if(fontTempSize == 0.9f)
            res = -28;
        else if(fontTempSize == 0.6f)
            res = -22;

        return res;
    }


    /**
     * Vertical counterpart for the same four scales. Any other scale gives 0.
     */
    public static int getTempBitmapYAdjustment(final float fontTempSize) {
        int res = 0;

        // Offsets for the supported temperature font sizes
        if(fontTempSize == 1.7f)
            res = -136;
        else if(fontTempSize == 1.2f)
            res = -108;
        else if(fontTempSize == 0.9f)
            res = -88;
        else if(fontTempSize == 0.6f)
            res = -65;

        return res;
    }

}
