/*
 * Talks to the widget backend through RemoteAgent and to a weather web API through OkHttp. It
 * turns replies into lists of string maps, Gson maps or WeatherAsset objects, and caches weather
 * results per city in Settings. The category and catalog methods fetch data that callers then pass
 * to loadCategories or loadCatalog, which bind it to a ListView or GridView with SimpleAdapter.
 * The weather and city-search methods block on the network and are synchronized on the instance,
 * so calls through one Manager run one at a time, and they must stay off the UI thread, where
 * Android rejects network calls. getInstance hands out one shared instance until destroy clears
 * it, though callers may also build their own.
 */
package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.config.Config;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.Current_condition;
import com.obvidex.clockwidget.models.WeatherAsset;
import com.obvidex.clockwidget.net.RemoteAgent;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager
{
	static final String TAG = "Manager";
	private static Manager mInstance;	
	/**
	 * One client per Manager, reused by the weather and search requests so they share its
	 * connection pool.
	 */
	private final OkHttpClient client = new OkHttpClient();
	private Settings mSettings;
	private RemoteAgent mAgent;
	private Context mContext;
	/**
	 * Shared by every Manager for all JSON parsing done here.
	 */
	private static final Gson gson = new Gson();
	/**
	 * getLocalCategories and getCategories clear the list they last returned before building a new
	 * one, so a caller still holding that list sees it emptied. getAdsProvider just replaces it.
	 */
	private LinkedList<HashMap<String, String>> mCategories;

	public Manager(Context context)
	{
		mContext = context;
		mSettings = Settings.getInstance( mContext);
		mAgent = new RemoteAgent( mContext);
	}

	/**
	 * Creates the shared instance from the first caller's context. Later contexts are ignored
	 * until destroy resets it.
	 */
	public static Manager getInstance(Context context)
	{
		if( mInstance == null)
		{
			mInstance = new Manager( context);
		}
		return mInstance;
	}

	/**
	 * After this, the next getInstance builds a new Manager with its own Settings and RemoteAgent.
	 */
	public static void destroy()
	{
		mInstance = null;
	}

	public LinkedList<HashMap<String, String>> getLocalCategories()
	{
		if(mCategories != null)
			mCategories.clear();
		// Reads the stored category list without the server; getCategories asks the server.
		JSONArray jsonArray = mAgent.getCategories( mSettings.getCategories());
		if (jsonArray == null)
			return null;

		JSONObject jobject = null;
		int len = jsonArray.length();
		// The list always starts with a "My Widgets" entry with code "99" and type "2", so a reply
		// holding three categories yields four rows.
		mCategories = new LinkedList<HashMap<String, String>>();
		HashMap<String, String> config = new HashMap<String, String>();										
		config.put("code", "99");
		config.put("name", mContext.getString(Config.CATEGORY_STRING_RESOURCES.get("My Widgets")));
		config.put("type", "2");
		mCategories.add(config);
		try
		{
			for( int i = 0; i < len; i++)
			{
				// Null slots in the array are skipped, not treated as the end.
				if( jsonArray.isNull( i))
					continue;
				jobject = jsonArray.getJSONObject( i);

				HashMap<String, String> category = new HashMap<String, String>();										
				category.put("code", jobject.getString("code"));
				String categorie = jobject.getString("name");
				// Names found in CATEGORY_STRING_RESOURCES are shown as their localized string.
				// Any other name keeps the server's text.
				if(Config.CATEGORY_STRING_RESOURCES.containsKey(categorie))
				{
					int strres = Config.CATEGORY_STRING_RESOURCES.get(categorie);
					categorie = mContext.getString(strres);
				}
				category.put("name",categorie);
				category.put("type", jobject.getString("type"));
				mCategories.add( category);
			}
		}
		catch( JSONException e)
		{
			// stop at the first broken entry and keep what was read so far
			e.printStackTrace();
		}
		return mCategories;
	}

	/**
	 * Builds the same list as getLocalCategories, with the "My Widgets" entry first. Only the
	 * source differs: an empty parameter map here.
	 */
	public LinkedList<HashMap<String, String>> getCategories()
	{
		if(mCategories != null)
			mCategories.clear();
		HashMap<String, String> params = new HashMap<String, String>();
		JSONArray jsonArray = mAgent.getCategories( params);
		if (jsonArray == null)
			return null;

		JSONObject jobject = null;
		int len = jsonArray.length();
		mCategories = new LinkedList<HashMap<String, String>>();
		HashMap<String, String> config = new HashMap<String, String>();										
		config.put("code", "99");
		config.put("name", mContext.getString(Config.CATEGORY_STRING_RESOURCES.get("My Widgets")));
		config.put("type", "2");
		mCategories.add(config);
		try
		{
			for( int i = 0; i < len; i++)
			{
				if( jsonArray.isNull( i))
					continue;
				jobject = jsonArray.getJSONObject( i);

				HashMap<String, String> category = new HashMap<String, String>();										
				category.put("code", jobject.getString("code"));
				String categorie = jobject.getString("name");
				if(Config.CATEGORY_STRING_RESOURCES.containsKey(categorie))
				{
					int strres = Config.CATEGORY_STRING_RESOURCES.get(categorie);
					categorie = mContext.getString(strres);
				}

				category.put("name",categorie);
				category.put("type", jobject.getString("type"));
				mCategories.add( category);
			}
		}
		catch( JSONException e)
		{
			// stop at the first broken entry and keep what was read so far
			e.printStackTrace();
		}
		return mCategories;
	}

	/**
	 * Stores the provider only when the reply has a "provider" key. A null reply or an unreadable
	 * value leaves the stored setting unchanged.
	 */
	public void updateAdsProvider()
	{
		HashMap<String, String> params = new HashMap<String, String>();

		JSONObject jobject = mAgent.getAdsProvider( params);		
		if (jobject == null)
			return  ;
		if (jobject.has("provider"))
		try {
			mSettings.setAdsProvider(jobject.getString("provider"));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Builds the category list the way getCategories does, but without the leading "My Widgets"
	 * entry.
	 */
	public LinkedList<HashMap<String, String>> getAdsProvider()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		JSONArray jsonArray = mAgent.getCategories( params);
		if (jsonArray == null)
			return null;

		JSONObject jobject = null;
		int len = jsonArray.length();
		mCategories = new LinkedList<HashMap<String, String>>();
		try
		{
			for( int i = 0; i < len; i++)
			{
				if( jsonArray.isNull( i))
					continue;
				jobject = jsonArray.getJSONObject( i);
				HashMap<String, String> category = new HashMap<String, String>();										
				category.put("code", jobject.getString("code"));
				String categorie = jobject.getString("name");
				if(Config.CATEGORY_STRING_RESOURCES.containsKey(categorie))
				{
					int strres = Config.CATEGORY_STRING_RESOURCES.get(categorie);
					categorie = mContext.getString(strres);
				}

				category.put("name",categorie);
				category.put("type", jobject.getString("type"));
				mCategories.add( category);
			}
		}
		catch( JSONException e)
		{
			// stop at the first broken entry and keep what was read so far
			e.printStackTrace();
		}
		return mCategories;
	}
	
	

	/**
	 * Sends the email, the coupon's hash from Utils.getCouponHash, the device id from
	 * Utils.getImei and the item. The coupon text itself is not put into params, and RemoteAgent's
	 * reply map is returned as is.
	 */
	public HashMap<String,Object> consumeCoupon(String email,String coupon,String item)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		String IMEI = Utils.getImei(mContext);
		params.put("EMAIL", email);
		params.put("HASH", Utils.getCouponHash(coupon));
		params.put("IMEI", IMEI);
		params.put("ITEM", item);
		HashMap<String,Object> mCategories = mAgent.consumeCoupon( params);
		return mCategories;
	}

	/**
	 * Expects a reply object keyed by the category code that holds a "widgets" array: for code
	 * "12" it reads {"12":{"widgets":[...]}}. A missing key or array returns null, not an empty
	 * list.
	 */
	public ArrayList<HashMap<String, String>> getCatalog(String Code)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("CATEGORY", Code);
		JSONObject jObjcat = mAgent.getCatalog( params);
		if (jObjcat == null)
			return null;
		JSONArray jsonArray = null;
		try
		{
			jsonArray = jObjcat.getJSONObject( Code).getJSONArray("widgets");
		}
		catch( JSONException e)
		{
			// fail
			e.printStackTrace();
			return null;
		}
		if (jsonArray == null)
			return null;
		JSONObject jObj = null;
		int len = jsonArray.length();
		int j = 0;
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();;
		for(int i= 0 ; i < len ; i++)
		{
			try
			{
				if( jsonArray.isNull( i))
					continue;
				jObj = jsonArray.getJSONObject( i);
				// put a item in a catalog
				HashMap<String, String> imgres = new HashMap<String, String>();										
				imgres.put("img", jObj.getString("img"));
				imgres.put("name", jObj.getString("name"));
				// j counts the entries added so far, so each add appends; skipped null slots leave
				// no gaps.
				data.add(j++,imgres);
			}
			catch( JSONException e)
			{
				// stop at the first broken entry and keep what was read so far
				e.printStackTrace();
				break;
			}
		}

		return data;
	}

	
	/**
	 * Binds each map's "name" to R.id.category_name through SimpleCategorieAdapter. A null list
	 * sets no adapter and returns null.
	 */
	public SimpleAdapter loadCategories(List<HashMap<String, String>> list,ListView mCategory)
	{
		final String KEY_NAME = "name";
		String[] from_column = { KEY_NAME };
		int[] to_id = { R.id.category_name };

		SimpleCategorieAdapter sim_adapter = null;
		if(list != null)         {

			sim_adapter = new SimpleCategorieAdapter(mContext, list, R.layout.categories, from_column, to_id);
			mCategory.setAdapter(sim_adapter);
		}
		return sim_adapter;
	}

	/**
	 * Binds "name" to the text view and "code" to R.id.expand with a plain SimpleAdapter, then
	 * returns the list it was given, null included.
	 */
	public ArrayList<HashMap<String, String>> loadCatalog(ArrayList<HashMap<String, String>> list,GridView catalog)
	{
		final String KEY_NAME = "name";
		final String KEY_CODE = "code";
		String[] from_column = { KEY_NAME,KEY_CODE };
		int[] to_id = { R.id.category_name,R.id.expand };

		if(list != null)         {
			SimpleAdapter sim_adapter = new SimpleAdapter(mContext, list, R.layout.categories, from_column, to_id);
			catalog.setAdapter(sim_adapter);
		}
		return list;
	}

	/**
	 * Draws category rows itself, so it can mark the row whose code matches the code stored in
	 * Settings.
	 */
	public class SimpleCategorieAdapter extends SimpleAdapter
	{
		private Context mContext;
		private LayoutInflater inflater = null;
		List<HashMap<String, String>> mCategory;
		public SimpleCategorieAdapter(Context context,
				List<HashMap<String, String>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);			
			mContext = context;
			mCategory = data;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		}

		@Override
		public Object getItem(int position) {
			return null;
		}


		@Override
		public int getCount() {
			return mCategory.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View Cell = convertView;
			// Reuses WidgetsAdapter.ViewHolder to keep the row's icon and name views between
			// binds.
			WidgetsAdapter.ViewHolder holder = null;
			if (convertView == null) {
				Cell = inflater.inflate(R.layout.categories, null);
				holder = new WidgetsAdapter.ViewHolder();
				holder.iv = (ImageView) Cell.findViewById(R.id.expand);
				holder.tv = (TextView) Cell.findViewById(R.id.category_name);
				Cell.setTag(holder);
			} else {
				holder = (WidgetsAdapter.ViewHolder) Cell.getTag();
			}
			HashMap<String, String> mCat = mCategory.get(position);
			holder.tv.setText(mCat.get("name"));
			// highlight the currently selected category
			if(mCat.get("code").equals(mSettings.getCode()))
			{
				holder.iv.setImageResource(R.drawable.expand_light_green);
			}
			else
				holder.iv.setImageResource(R.drawable.expand_light);

			return Cell;
		}
	}

	/**
	 * Needs a running WidgetService for the API key. Without one it returns null before any
	 * request is made.
	 */
	public synchronized LinkedTreeMap<?, ?> searchCityWeather(String cityName) 
	{
		if(WidgetService.getInstance() == null)
			return null;
		String key = WidgetService.getInstance().getAPIWWKey();

		// Commas followed by a space are joined and other spaces become "+", so "New York, USA" is
		// sent as "New+York,USA".
		String url =  String.format(mSettings.getServerUrl("https://api.worldweatheronline.com/") + "premium/v1/weather.ashx?key=%s&q=%s&format=json", key,cityName.replace(", ", ",").replace(" ", "+"));
		Request request = new Request.Builder()
		.url(url)
		.build();
		String json = null;
		try
		{
			// An IOException leaves json null, and the method then returns null.
			Response response = client.newCall(request).execute();
			json = response.body().string();
		}
		catch( IOException e) { }		
		if(json != null)
		{
			LinkedTreeMap<?, ?> result = null;
			try
			{
				result = gson.fromJson( json, LinkedTreeMap.class);				
				// The new json is stored for the city before it is read back, so the temperatures
				// and weather code below come from this response.
				mSettings.setLastWeatherJsonData(cityName, json);
				WeatherAsset assetRes = mSettings.getLastWeatherJsonAssets(cityName);
				if (assetRes != null)
				{
					Current_condition cond = assetRes.getData().getCurrentCondition();
					if (cond!= null)
					{
						mSettings.setTempC(cityName, cond.getTemp_C());
						mSettings.setTempF(cityName, cond.getTemp_F());
						mSettings.setWeatherCode(cityName,cond.getWeatherCode());										
					}
				}									
				// After the per-city values, also stores the json as the last weather data without
				// a city key and records the update time.
				mSettings.setLastWeatherJsonData(json);
				mSettings.setLastWeatherUpdate(); 				
			}
			catch( JsonSyntaxException e) 
			{				
				return null;
			}
			return result;
		}

		return null;
	}
	
    /**
     * Parses RemoteAgent's payload into a map with Gson. A null payload gives null.
     */
    public  Map<String,String> getApiKeys() 
    { 
    	String json = mAgent.getAPIKeyEncPayload();
		if (json != null)
		{	
			return gson.fromJson(json, HashMap.class);		
		}
		else
			return null;
	}
    
	/**
	 * Takes the key from WidgetService.getAPIWWKeyStatic with the context, so a running service is
	 * not needed. It returns null when there is no key.
	 */
	public synchronized WeatherAsset searchCityWeatherAsset(String cityName) 
	{
		String apikey = WidgetService.getAPIWWKeyStatic(mContext);
		if(apikey == null)
			return null;
		
		String url =  String.format(mSettings.getServerUrl("https://api.worldweatheronline.com/") + "premium/v1/weather.ashx?key=%s&q=%s&format=json",apikey,cityName.replace(", ", ",").replace(" ", "+"));
		Request request = new Request.Builder()
		.url(url)
		.build();
		String json = null;
		try
		{
			Response response = client.newCall(request).execute();
			json = response.body().string();
		}
		catch( IOException e) { }		
		if(json != null)
		{
			LinkedTreeMap<?, ?> result = null;
			WeatherAsset assetRes = null;
			try
			{
				// The reply is parsed to WeatherAsset before anything is stored. If this parse
				// throws, the catch returns assetRes, which is still null, and nothing has been
				// saved.
				WeatherAsset parsedAsset = gson.fromJson(json, WeatherAsset.class);
				mSettings.setLastWeatherJsonData(cityName, json);
				mSettings.setLastWeatherUpdate();					 
				assetRes = mSettings.getLastWeatherJsonAssets(cityName);
				
				if (assetRes != null)
				{
					Current_condition cond = assetRes.getData().getCurrentCondition();
					if (cond!= null)
					{
						mSettings.setTempC(cityName, cond.getTemp_C());
						mSettings.setTempF(cityName, cond.getTemp_F());
						mSettings.setWeatherCode(cityName,cond.getWeatherCode());										
					}

					mSettings.setLastWeatherJsonData(cityName, json);
					result = gson.fromJson( json, LinkedTreeMap.class);				
						
				}									
								 				
				
				// The running service, if there is one, receives the parsed asset, which is also
				// what the method returns.
				if(WidgetService.getInstance() != null)
					WidgetService.getInstance().setWeatherLastAsset(parsedAsset);												
				
				return parsedAsset;
			}
			catch( JsonSyntaxException e) 
			{				
				return assetRes;
			}
			
		}

		return null;
	}
	/**
	 * A null or empty search returns null without a request. The text is trimmed and spaces become
	 * "+", so "  san jose " is sent as "san+jose".
	 */
	public synchronized LinkedTreeMap<?, ?> searchCity(String search) 
	{
		if(search == null || search.equals(""))
			return null;
		
		search = search.trim();


		String key = WidgetService.getAPIWWKeyStatic(mContext);
		
		String url =  String.format(mSettings.getServerUrl("https://api.worldweatheronline.com/") + "premium/v1/search.ashx?key=%s&q=%s&format=json",key, search.replace(" ", "+"));

		Request request = new Request.Builder()
		.url(url)
		.build();
		String json = null;
		try
		{
			Response response = client.newCall(request).execute();
			json = response.body().string();
		}
		catch( IOException e) { }		
		// Returns the reply as a raw Gson map, which CityAdapter passes to
		// Utils.parseWeatherCityRequest. Malformed JSON gives null.
		if(json != null)
		{
			try
			{
				return gson.fromJson( json, LinkedTreeMap.class);				
			}
			catch( JsonSyntaxException e) 
			{				
				return null;
			}			
		}

		return null;
	}
}
