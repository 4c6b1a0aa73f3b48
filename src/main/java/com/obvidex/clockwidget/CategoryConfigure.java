/*
 * Runs the main screen. It takes the id of a widget being placed from the launching intent, wires
 * the category list, and loads the categories in a background task, filling the rows once it
 * completes. Events reach handleMessage and are re-posted to msgHandler, so they run on the
 * handler's thread; a 200 event is ignored once the activity is finishing. The preview background
 * is fetched in its own background task, first from the running WidgetService instance and
 * otherwise read synchronously, and a tap on the preview frame calls loadSettings.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvidex.clockwidget.services.WidgetService;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Main screen: the widget preview, the BaseActivity buttons and the list of categories. A
 * category opens its catalog; "My Widgets" opens the user's shared widgets.
 */
public class CategoryConfigure extends BaseActivity {
    ListView mCategoryList;
    /**
     * Row positions index this list, since it is the same list handed to mMan.loadCategories; it
     * stays null until the load task finishes.
     */
    LinkedList<HashMap<String, String>> mCategories;

    /**
     * Events are forwarded to msgHandler, which reads the id from the bundle's "MSG_ID".
     */
    @Override
    protected void handleMessage(int what, Bundle payload) {
        // The bundle's "MSG_ID" is what msgHandler switches on; msg.what is set too, but the
        // handler ignores it.
        Message msg = msgHandler.obtainMessage();
        msg.what = what;
        msg.setData(payload);
        msgHandler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_configure);

        // A widget being placed hands in its id; it becomes the last id every screen works on.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the extra is absent, the default is INVALID_APPWIDGET_ID, so the check below
            // leaves the stored and current ids unchanged.
            int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                mSettings.setLastAppWidgetId(id);
                mAppWidgetId = id;
            }
        }

        mCategoryList = (ListView) findViewById(R.id.categoryList);
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to mCategories because the rows were built from that
                // same list.
                onCategoryClick(mCategories.get(position));
            }
        });

        initControlls();
        loadTypeFaces();
        startWidgetService();
        loadCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These run on every return to the screen, not only after onCreate, so changes made on the
        // screens opened from here show up in the preview.
        loadWidget();
        updateComponents();
    }

    /**
     * The server's list when online, else (or when the server fails) the stored list.
     */
    private void loadCategories() {
        new AsyncTask<Void, Void, LinkedList<HashMap<String, String>>>() {
            @Override
            protected LinkedList<HashMap<String, String>> doInBackground(Void... voids) {
                // Offline, the server is never asked; online, a null reply from getCategories also
                // falls back to the stored list.
                LinkedList<HashMap<String, String>> list = isOnline() ? mMan.getCategories() : null;
                if (list == null) {
                    list = mMan.getLocalCategories();
                }
                return list;
            }

            @Override
            protected void onPostExecute(LinkedList<HashMap<String, String>> list) {
                // This runs on the UI thread, and mCategories is set before the rows are built, so
                // clicks always index the list that is on screen.
                mCategories = list;
                mMan.loadCategories(list, mCategoryList);
            }
        }.execute();
    }

    private void onCategoryClick(HashMap<String, String> category) {
        // currentCode is set before the type check, so "My Widgets" (type "2") also records its
        // code.
        currentCode = category.get("code");
        // Comparing from the literal side keeps a category without a "type" from throwing; such a
        // category opens ColorConfigure.
        if ("2".equals(category.get("type"))) {
            loadMyWidgets();
            return;
        }
        Intent intent = new Intent(this, ColorConfigure.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra("code", currentCode);
        intent.putExtra("type", category.get("type"));
        startActivity(intent);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void loadBackground() {
        final String bg_url = mSettings.getBackgroundUrl();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bmp = null;
                // getInstance() returns null when the service is not running; in that case, and
                // when it has no bitmap, the image is read synchronously on this worker thread.
                if (WidgetService.getInstance() != null) {
                    bmp = WidgetService.getInstance().getBackgroundBmp(bg_url);
                }
                if (bmp == null) {
                    bmp = WidgetService.getBitmapSync(CategoryConfigure.this, bg_url);
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                View v = inflatedPreview.findViewById(R.id.timeframe);
                if (bmp != null) {
                    // The border is the same light grey either way; only the alpha differs, 0x90
                    // with a border and 0x00 (fully transparent) without.
                    inflatedPreview.findViewById(R.id.container).setBackgroundColor(Color.parseColor(mSettings.hasBorder() ? "#90f1f1f1" : "#00f1f1f1"));
                    v.setBackground(new BitmapDrawable(getResources(), bmp));
                }
                // The click listener is attached even when no bitmap was found, so the settings
                // stay reachable from an empty preview.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSettings();
                    }
                });
            }
        }.execute();
    }

    @Override
    protected Handler getHandler() {
        return msgHandler;
    }

    /**
     * 100 closes the screen; 200 (a configure screen accepted the widget) pushes the widget and
     * closes, once.
     */
    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msgReceived) {
            // A missing key reads as 0, which matches no case and is ignored.
            switch (msgReceived.getData().getInt("MSG_ID")) {
                case 100:
                    finish();
                    break;
                case 200:
                    // After a 100 has called finish(), a later 200 no longer calls showAppWidget.
                    if (!isFinishing())
                        showAppWidget();
                    break;
            }
        }
    };
}
