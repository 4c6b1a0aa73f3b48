/*
 * Shows one weather page per saved city in a swipeable pager, with toolbar buttons for paging,
 * opening a clock app, sharing, adding a city, and a popup menu to delete the default city or open
 * settings. onCreate builds the fragment list from the saved city list and closes at once when
 * that list is empty. Adding a city runs openCitySelectionDialog, then grabWeatherCity, a chooser
 * and mListener, ending in updateCity; deleting runs showClearWeatherCityDialog, which ends in
 * updateCity or finish. updateCity relaunches the activity and exits the process, so the pager is
 * rebuilt from Settings rather than edited in place.
 */
package com.obvidex.clockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvidex.clockwidget.adapters.CityAdapter;
import com.obvidex.clockwidget.adapters.Manager;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.fragments.WeatherFragment;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.utils.ClearableAutoCompleteTextView;
import com.obvidex.clockwidget.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WeatherTabActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener
{

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	/**
	 * Backing list shared by the adapter's getItem, getCount and clear; it is filled once in
	 * onCreate and not changed while the pager is shown.
	 */
	List<Fragment> mFragmentList = new ArrayList<Fragment>();
	Toolbar toolbar;
	ImageButton leftNav;
	ImageButton rightNav;
	AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_tab);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		toolbar.inflateMenu(R.menu.menu_weather_tab);

		List<String> list = Settings.getInstance(WeatherTabActivity.this).getWeatherCityList();
		// Returning here leaves mSettings, mManager and the pager unset, which is fine only
		// because the activity is already finishing.
		if (list.isEmpty())
		{
			finish();
			return;
		}
		for ( String city : list)
		{
			mFragmentList.add(WeatherFragment.newInstance(city, null));
		}
		mSettings = new Settings(this);
		mManager = new Manager(this);
		// Kept only to be passed on to CategoryConfigure in loadSettings.
		mUpdateAction = getIntent().getStringExtra("WIDGETS_UPDATE_ACTION");
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		leftNav = (ImageButton) findViewById(R.id.left_nav);
		rightNav = (ImageButton) findViewById(R.id.right_nav);
		List<String> cities = Settings.getInstance(WeatherTabActivity.this).getWeatherCityList();
		// The arrows are made visible only when there are at least two cities to page between.
		if (cities != null && cities.size() > 1)
		{
			leftNav.setVisibility(View.VISIBLE);
			rightNav.setVisibility(View.VISIBLE);
		}
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		leftNav.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int current = mViewPager.getCurrentItem();
				// At page 0 the else branch sets the same page again, so the left arrow does
				// nothing there.
				if (current > 0)
				{
					mViewPager.setCurrentItem(current - 1);
				}
				else if (current == 0)
					mViewPager.setCurrentItem(current);
			}

		});
		rightNav.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// No upper bound is checked; ViewPager clamps an index past the end to the last
				// page, so with 3 cities on page 2 a request for 3 stays on 2.
				int current = mViewPager.getCurrentItem() + 1;
				mViewPager.setCurrentItem(current);
			}

		});

		ImageButton clock = (ImageButton) findViewById(R.id.clock);
		// findViewById returns null when the layout lacks the view, so each optional button is
		// wired only if present.
		if (clock != null)
		{
			clock.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					startAlarm();
				}
			});
		}

		ImageButton share = (ImageButton) findViewById(R.id.share);
		if (share != null)
		{
			share.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					shareApp();
				}
			});
		}

		ImageButton addCity = (ImageButton) findViewById(R.id.addCity);
		if (addCity != null)
		{
			addCity.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addCity();
				}
			});
		}

		ImageButton submenu = (ImageButton) findViewById(R.id.submenu);
		if (submenu != null)
		{
			submenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Utils.showSectionMenu(WeatherTabActivity.this, v, R.menu.menu_weather_tab, WeatherTabActivity.this, WeatherTabActivity.this);
				}
			});
		}
		startWidgetService();
		// Posting through the handler with no delay runs loadBanner on a later pass of the main
		// loop, after onCreate has returned.
		sendPrivateMessage(301, 0);
	}

	@Override
	protected void onDestroy()
	{
		if (mAdView != null)
		{
			mAdView.destroy();
		}
		super.onDestroy();
		// Broadcasting after teardown lets home-screen widgets pick up any city changes made here.
		Utils.sendWidgetUpdateBroadcast(this);
		Intent intent = new Intent("com.obvidex.clockwidget.action.UPDATE");
		sendBroadcast(intent);
	}

	private void startWidgetService()
	{
		// An existing service instance means no new start is requested; a failing startService is
		// swallowed so the screen still opens.
		if (WidgetService.getInstance() != null)
			return;
		Intent launchIntent = new Intent(this, WidgetService.class);
		try
		{
			startService(launchIntent);
		}
		catch (Exception e)
		{
		}
	}

	void loadBanner()
	{
		loadAdsBanner();
	}

	public void loadAdsBanner()
	{
		// Ads are controlled by a boolean resource; when on, the ad view is only looked up and
		// hidden, and no ad request is loaded here.
		if (!getResources().getBoolean(R.bool.show_ads))
		{
			return;
		}
		mAdView = (AdView) findViewById(R.id.adView);
		if (mAdView == null)
		{
			return;
		}
		mAdView.setVisibility(View.GONE);
	}

	public AdRequest getRequestBuilder()
	{
		// Returns a request with no extra options set.
		AdRequest.Builder builder = new AdRequest.Builder();
		return builder.build();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_delete:
			showClearWeatherCityDialog();
			break;
		case R.id.action_settings:
			loadSettings();
			finish();
			break;

		}
		// Returning false for every item, handled or not.
		return false;
	}

	public void startAlarm()
	{
		PackageManager pm = getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		boolean found = false;
		// Use the first installed clock app from the known list
		for (int index = 0; index < Config.CLOCKS_IMPLS.length; index++)
		{
			// Column 1 of each row is a package and column 2 an activity class; getActivityInfo
			// throws NameNotFoundException when that activity is not installed, so the first
			// resolvable row is used.
			String clockPackage = Config.CLOCKS_IMPLS[index][1];
			String clockClass = Config.CLOCKS_IMPLS[index][2];
			try
			{
				ComponentName cn = new ComponentName(clockPackage, clockClass);
				pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
				i.setComponent(cn);
				found = true;
			}
			catch (PackageManager.NameNotFoundException ignore)
			{
			}
			if (found)
				break;
		}
		// Replaces ACTION_MAIN with a random action string; if no clock row matched, the intent
		// has no component, so startActivity can fail and that exception is swallowed.
		i.setAction("" + Math.random());
		try
		{
			startActivity(i);
		}
		catch (Exception e)
		{
		}
	}

	public void loadSettings()
	{

		Intent intent = new Intent(WeatherTabActivity.this, CategoryConfigure.class);
		// Passes the widget update action through to the settings screen and finishes this one so
		// it leaves the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("WIDGETS_UPDATE_ACTION", mUpdateAction);
		startActivity(intent);
		finish();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		FragmentManager manager;

		public void clear()
		{
			// Removes every fragment from the manager in one transaction and empties the backing
			// list; commitAllowingStateLoss lets this run even after state has been saved.
			FragmentTransaction transaction = manager.beginTransaction();
			for (Fragment fragment : mFragmentList)
			{
				transaction.remove(fragment);
			}
			mFragmentList.clear();
			transaction.commitAllowingStateLoss();
		}

		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
			this.manager = fm;
		}

		@Override
		public Fragment getItem(int position)
		{
			return mFragmentList.get(position);
		}

		@Override
		public int getCount()
		{
			return mFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Only the first three positions get a title; any later page returns null.
			switch (position)
			{
			case 0:
				return "SECTION 1";
			case 1:
				return "SECTION 2";
			case 2:
				return "SECTION 3";
			}
			return null;
		}
	}

	String mUpdateAction;
	Settings mSettings;
	Manager mManager;
	private static LinearLayout weather_city_layout;
	private static CheckBox checkShowCity;

	private void showClearWeatherCityDialog()
	{
		// Acts on the saved default city, not on whichever page is currently shown; nothing
		// happens when no default is set.
		final String city = mSettings.getDefaultWeatherCity();
		if (city == null || city.equals(""))
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(city).setCancelable(true).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.clear, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int wich)
			{
				mSettings.removeFromWeatherCity(city);
				String defCity = mSettings.getDefaultWeatherCity();
				// With no default left after removal there is nothing to show, so the screen
				// closes instead of relaunching.
				if (defCity == null || defCity.equals(""))
				{
					finish();
					return;
				}
				updateCity(defCity);
			}
		});
		builder.create().show();

	}

	// Relaunches this activity in a new task and terminates the current process
	private void restartActivity(Context context)
	{
		Intent intent = new Intent(context, WeatherTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity)
		{
			((Activity) context).finish();
		}
		// Ends the whole process after queuing the relaunch, so all in-memory state is discarded
		// and the new instance reads cities fresh.
		Runtime.getRuntime().exit(0);
	}

	private void updateCity(final String name)
	{
		new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog dialog;
			LinkedTreeMap<?, ?> local_weather = null;
			@Override
			protected void onPreExecute()
			{
				// Progress dialog is shown on the main thread before the background search and
				// dismissed in onPostExecute.
				dialog = Utils.showProgessDialog(WeatherTabActivity.this);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// Runs off the main thread; the result is not read here, and onPostExecute always
				// updates widgets and relaunches.
				mManager.searchCityWeatherAsset(name);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				Utils.sendWidgetsUpdate(WeatherTabActivity.this);
				if (dialog != null)
				{
					dialog.dismiss();
				}
				restartActivity(WeatherTabActivity.this);
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void grabWeatherCity(final String entry)
	{
		new AsyncTask<Void, Void, Void>()
		{
			Map<String, String> mCityList = null;

			@Override
			protected Void doInBackground(Void... params)
			{
				// searchCity's response is parsed into a map from display name to city id on the
				// background thread.
				mCityList = Utils.parseWeatherCityRequest(mManager.searchCity(entry));
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// A null or empty result shows no chooser, so a search with no matches ends
				// silently.
				if (mCityList != null && !mCityList.isEmpty())
				{
					final List<String> items = new ArrayList<String>();
					// Chooser order follows the map's key set; the clicked index maps back to a
					// name and then to its id.
					items.addAll(mCityList.keySet());
					AlertDialog.Builder builder = new AlertDialog.Builder(WeatherTabActivity.this);
					builder.setTitle(R.string.choose_city);
					builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String city = items.get(which);
							String cityId = mCityList.get(city);
							mListener.onCitiySelected(city, cityId);
						}
					});
					builder.create().show();
				}
				super.onPostExecute(result);
			}

		}.execute();

	}

	CityAdapter mCityAdapter;
	Dialog mCitydialog;
	ClearableAutoCompleteTextView autoCompleteTextView;

	private void openCitySelectionDialog()
	{
		// The adapter receives the same listener, so picking a suggestion and picking from the
		// search chooser both end in onCitiySelected.
		mCityAdapter = new CityAdapter(this, mListener);
		mCitydialog = new Dialog(this, android.R.style.Theme_Light);
		mCitydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mCitydialog.setContentView(R.layout.city_selection);

		autoCompleteTextView = (ClearableAutoCompleteTextView) mCitydialog.findViewById(R.id.autoCompleteTextViewCity);
		autoCompleteTextView.setAdapter(mCityAdapter);
		autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				switch (actionId)
				{
				case EditorInfo.IME_ACTION_DONE:
					String query = v.getText().toString();
					// Only queries longer than three characters are searched: "Rome" (4) runs
					// grabWeatherCity, "Ulm" (3) does not.
					if (query != null && !query.equals("") && query.length() > 3)
					{
						grabWeatherCity(query);
					}
				}
				// Returning false lets the default editor action handling continue after the
				// search starts.
				return false;
			}
		});
		mCitydialog.show();
		// Window size is set after show so the dialog fills the screen.
		mCitydialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void addCity()
	{
		openCitySelectionDialog();
	}

	public void shareApp()
	{
		Utils.shareApp(this);
	}

	final Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			// The message id travels in the data bundle; only 301 has a case, and other ids are
			// ignored.
			int key = b.getInt("MSG_ID");
			switch (key)
			{
			case 301:
				loadBanner();
				break;
			}
		}
	};

	WeaterCityInterface mListener = new WeaterCityInterface()
	{

		@Override
		public void onCitiySelected(String city_name, String woeid)
		{
			// The field is filled and the dialog closed before validation, so an empty name or id
			// closes the dialog without changing the city list.
			autoCompleteTextView.setText(city_name);
			mCitydialog.dismiss();
			if (city_name.equals("") || woeid.equals(""))
				return;
			mSettings.addWeatherCity(city_name);
			List<String> cities = mSettings.getWeatherCityList();
			// The newly added city becomes the default whenever the list is non-empty after
			// adding, then updateCity relaunches so the new pager includes it.
			if (cities != null && !cities.isEmpty())
			{
				mSettings.setDefaultWeatherCity(city_name);
			}
			updateCity(city_name);

		}
	};

	private void sendPrivateMessage(int key, long timeOut)
	{
		// obtainMessage takes a message from the shared pool; timeOut is a delay in milliseconds,
		// and 0 queues it for the next loop pass.
		Message m = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", key);
		m.setData(b);
		msgHandler.sendMessageDelayed(m, timeOut);
	}

	/**
	 * Required by PopupMenu.OnDismissListener; dismissing the menu needs no action.
	 */
	@Override
	public void onDismiss(PopupMenu menu)
	{

	}
}
