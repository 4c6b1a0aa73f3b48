package com.obvidex.clockwidget.net;

import android.content.Context;

import com.obvidex.clockwidget.config.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the app's backend; callers run them off the UI thread. Every call returns
 * null when the server can't be reached or its reply can't be read.
 */
public class RemoteAgent
{
	/**
	 * The backend host; the server-URL setting replaces it.
	 */
	static final String BACKEND = "http://app-backend.example/";
	private static final OkHttpClient client = new OkHttpClient();
	private Context mContext;

	public RemoteAgent(Context context)
	{
		mContext = context;
	}

	private static String baseUrl(Context context)
	{
		return Settings.getInstance(context).getServerUrl(BACKEND);
	}

	/**
	 * The caller's id on the backend, "" when the device has none.
	 */
	private static String user(Context context)
	{
		String user = Settings.getInstance(context).getUserEmail();
		return user == null ? "" : user;
	}

	/**
	 * Posts the parameters as a form to the path below the backend base and returns the reply
	 * body, or null.
	 */
	private static String post(Context context, String path, Map<String, String> params)
	{
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (entry.getValue() != null)
				form.add(entry.getKey(), entry.getValue());
		}
		return execute(new Request.Builder().url(baseUrl(context) + path).post(form.build()).build());
	}

	private static String execute(Request request)
	{
		try
		{
			Response response = client.newCall(request).execute();
			try
			{
				if (!response.isSuccessful())
					return null;
				return response.body().string();
			}
			finally
			{
				response.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static JSONObject toJson(String reply)
	{
		if (reply == null)
			return null;
		try
		{
			return new JSONObject(reply);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * The categories of the stored list (Settings.getCategories), read without the server.
	 */
	public JSONArray getCategories(String json)
	{
		JSONObject stored = toJson(json);
		return stored == null ? null : stored.optJSONArray("categories");
	}

	/**
	 * The server's categories. The reply is stored as the list getCategories(String) reads when
	 * offline.
	 */
	public JSONArray getCategories(HashMap<String, String> params)
	{
		String reply = post(mContext, "api/categories", params);
		JSONObject jobject = toJson(reply);
		if (jobject == null || jobject.optJSONArray("categories") == null)
			return null;
		Settings.getInstance(mContext).setCategories(reply);
		return jobject.optJSONArray("categories");
	}

	public JSONObject getAdsProvider(HashMap<String, String> params)
	{
		return toJson(post(mContext, "api/ads", params));
	}

	public HashMap<String, Object> consumeCoupon(HashMap<String, String> params)
	{
		String reply = post(mContext, "api/coupon", params);
		if (reply == null)
			return null;
		try
		{
			return new Gson().fromJson(reply, HashMap.class);
		}
		catch (JsonSyntaxException e)
		{
			return null;
		}
	}

	/**
	 * Parameter CATEGORY; the reply is keyed by that code: {"<code>":{"widgets":[{"img","name"}]}}.
	 */
	public JSONObject getCatalog(HashMap<String, String> params)
	{
		return toJson(post(mContext, "api/catalog", params));
	}

	/**
	 * The key payload as JSON text, holding WW_KEY0.
	 */
	public String getAPIKeyEncPayload()
	{
		String reply = post(mContext, "api/key", new HashMap<String, String>());
		return toJson(reply) == null ? null : reply;
	}

	/**
	 * Uploads a share: the sender, message, settings JSON, the background's URL and, when it is
	 * on disk, the background picture. Reply {"RESP":"OK","UUID":"..."}.
	 */
	public static String shareWidget(Context context, String message, String backgroundUrl, String settingsJson, File backgroundFile)
	{
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("USER", user(context))
				.addFormDataPart("MESSAGE", message == null ? "" : message)
				.addFormDataPart("SETTINGS", settingsJson)
				.addFormDataPart("BACKGROUND", backgroundUrl == null ? "" : backgroundUrl);
		if (backgroundFile != null && backgroundFile.exists())
			body.addFormDataPart("IMAGE", backgroundFile.getName(), RequestBody.create(MediaType.parse("image/png"), backgroundFile));
		return execute(new Request.Builder().url(baseUrl(context) + "wshares/share").post(body.build()).build());
	}

	/**
	 * The caller's own shares: {"DATA":[{"Wshare":{"uuid","settings",...},"Winstall":[...]}]}.
	 */
	public static String pullShares(Context context)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("USER", user(context));
		return post(context, "wshares/mine", params);
	}

	/**
	 * The users who installed the caller's shares: {"DATA":[...]}.
	 */
	public static String pullCircle(Context context)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("USER", user(context));
		return post(context, "wshares/circle", params);
	}

	/**
	 * Fetches url + uuid (the share link as adapted by the caller), sending the user so that the
	 * install is counted. Reply {"RESP","SETTINGS","FILENAME","UUID"}.
	 */
	public static String pullWidget(Context context, String url, String uuid)
	{
		HttpUrl link = HttpUrl.parse(url + uuid);
		if (link == null)
			return null;
		link = link.newBuilder().addQueryParameter("USER", user(context)).build();
		return execute(new Request.Builder().url(link).build());
	}
}
