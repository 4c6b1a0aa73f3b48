/*
 * Lists hourly weather entries from a WeatherData array, one hourly_weather row each. Each row is
 * filled with the hour, the description, a text value and an icon resource from the item at that
 * position. A Holder stored as the row's tag keeps the child views found at inflation, so a
 * recycled row is rebound without looking them up again.
 */
package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.models.WeatherData;

public class HoursArrayAdapter extends ArrayAdapter<WeatherData> {
	private LayoutInflater mInflater;
	public HoursArrayAdapter(Context context, WeatherData[] objects) {
		super(context, R.layout.hourly_weather, objects);
		// The inflater is fetched once here and reused for every row getView creates.
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			// Passing parent with attachToRoot set to false applies the layout's own layout params
			// and leaves attaching the row to the list.
			convertView = mInflater.inflate(R.layout.hourly_weather, parent, false);
			holder = new Holder();
			holder.hourView = (TextView) convertView.findViewById(R.id.Hours);
			holder.descView = (TextView) convertView.findViewById(R.id.tempDesc);
			holder.iconView = (ImageView) convertView.findViewById(R.id.tempIcon);
			holder.humidityIcon = (ImageView) convertView.findViewById(R.id.humidityIcon);
			holder.tempView = (TextView) convertView.findViewById(R.id.tempLevel);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// getItem reads from the array given to the constructor. Every bound field is set on each
		// call, so a reused row shows nothing from its previous position.
		holder.hourView.setText(getItem(position).getHour());
		holder.descView.setText(getItem(position).getDesc());
		holder.tempView.setText(getItem(position).getHumidity());
		holder.iconView.setImageResource(getItem(position).getIconRes());
		return convertView;
	}

	private static class Holder {
		public TextView hourView;
		public TextView descView;
		public ImageView iconView;
		public TextView tempView;
		public ImageView humidityIcon;
	}

}
