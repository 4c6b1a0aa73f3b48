package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.interfaces.ShareClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One card of the user's shared widgets: the shared background, the message and the number of
 * installs. Binding also keeps the share's settings in mSettingList under its uuid, which the
 * preview of a selected share reads.
 */
public class ShareHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

	public static Map<String, Settings> mSettingList = new HashMap<String, Settings>();
	private ImageView mImage;
	private TextView mMessage;
	private TextView mInstalls;
	private ShareClickListener mListener;

	public ShareHolders(View itemView, ShareClickListener listener) {
		super(itemView);
		mImage = (ImageView) itemView.findViewById(R.id.shareImage);
		mMessage = (TextView) itemView.findViewById(R.id.shareMessage);
		mInstalls = (TextView) itemView.findViewById(R.id.shareInstalls);
		mListener = listener;
		itemView.setOnClickListener(this);
	}

	public void bind(Context context, Map<?, ?> item) {
		Map<?, ?> share = (Map<?, ?>) item.get("Wshare");
		List<?> installs = (List<?>) item.get("Winstall");
		String uuid = (String) share.get("uuid");
		Map settings = null;
		// the settings come as a parsed map or as a JSON string
		try {
			if (share.get("settings") instanceof Map) {
				settings = new HashMap((Map<?, ?>) share.get("settings"));
			} else if (share.get("settings") instanceof String) {
				settings = new Gson().fromJson((String) share.get("settings"), HashMap.class);
			}
		} catch (JsonSyntaxException e) {
		}
		if (settings != null && !mSettingList.containsKey(uuid)) {
			// the share's own prefs file; its slides stay out of the user's slide list
			settings.remove("Slides");
			Settings shareSettings = new Settings(context, uuid);
			shareSettings.parseShareSettingsJson(settings);
			mSettingList.put(uuid, shareSettings);
		}
		mMessage.setText((String) share.get("message"));
		mInstalls.setText(context.getString(R.string.share_installs, installs == null ? 0 : installs.size()));
		Picasso.with(context)
				.load(Settings.getInstance(context).getServerUrl("http://share-host.example/") + "wshares/image/" + uuid)
				.placeholder(R.drawable.blured)
				.into(mImage);
	}

	@Override
	public void onClick(View v) {
		if (getAdapterPosition() != RecyclerView.NO_POSITION)
			mListener.onShareClick(getAdapterPosition());
	}
}
