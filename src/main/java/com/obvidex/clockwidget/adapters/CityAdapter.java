/*
 * Supplies city-name suggestions to an autocomplete field. The filter sends the typed text to
 * Manager.searchCity, turns the reply into a name-to-value map with Utils.parseWeatherCityRequest,
 * and keeps the names that contain the text. publishResults swaps those matches into suggestions,
 * which getCount and getView read. A tap on a row looks the city up in mCityList and reports the
 * name and its value to the WeaterCityInterface listener. Rows exist only after a search has
 * filled mCityList.
 */
package com.obvidex.clockwidget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.WeaterCityInterface;
import com.obvidex.clockwidget.utils.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;

public class CityAdapter extends BaseAdapter implements Filterable {

	/**
	 * Holds the names from the latest search reply. It is kept between filter passes, so an empty
	 * constraint reuses the last names without searching again.
	 */
	private ArrayList<String> originalList = new ArrayList<>();	
	private Map<String, String> mCityList = null;
	private Context context;
	private ArrayList<String> suggestions = new ArrayList<>();
	private Filter filter = new CustomFilter();
	Manager mManager;
	WeaterCityInterface mListener;
	public CityAdapter(Context context, WeaterCityInterface listener) {
		this.context = context;
		// Each adapter holds its own Manager, so the synchronized searches of two adapters do not
		// wait on each other.
		mManager = new Manager(this.context);
		mListener = listener;
	}

	@Override
	public int getCount() {
		// Only the current matches are counted. getItem and getItemId return placeholders, so rows
		// are read by position through suggestions.
		return suggestions.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (view == null)
		{
			view = inflater.inflate(R.layout.adapter_autotext, parent, false);			
			holder = new ViewHolder();
			holder.autoText = (TextView)view.findViewById(R.id.autoText);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		// The row's position is stored on the TextView so the shared click listener can tell which
		// suggestion was tapped.
		holder.autoText.setTag(position);
		// An index outside suggestions is caught here, leaving the row's earlier text and listener
		// in place.
		try
		{
			holder.autoText.setText(suggestions.get(position));
			holder.autoText.setOnClickListener(listener);
		}catch(IndexOutOfBoundsException ex)
		{

		}
		return view;
	}

	private static class ViewHolder {
		TextView autoText;
	}
	@Override
	public Filter getFilter() {
		return filter;
	}

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) 
		{
			// The matches are collected in a new list here, on the filter's worker thread;
			// publishResults hands it to suggestions, which backs getCount, on the UI thread.
			ArrayList<String> found = new ArrayList<>();
			if(constraint!= null  && constraint.length() > 0)
			{
				LinkedTreeMap<?, ?> searchResult = mManager.searchCity(constraint.toString());
				originalList.clear();
				mCityList = Utils.parseWeatherCityRequest(searchResult);
				originalList.addAll(mCityList.keySet());
			}
			// Matching is a case-insensitive substring test: typing "lon" keeps "London, United
			// Kingdom" and "Barcelona, Spain". A null constraint keeps nothing. An empty one keeps
			// every name from the previous search.
			if (originalList!= null && constraint!= null)
			{
				for(int i =0;i<originalList.size();i++)
				{
					if(originalList.get(i).toLowerCase().contains(constraint.toString().toLowerCase()))
					{

						found.add(originalList.get(i));
					}
				}
			}

			FilterResults filterResults = new FilterResults();
			filterResults.values = found;
			filterResults.count = found.size();
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) 
		{
			// A failed filtering pass hands over no list, which leaves no suggestions.
			suggestions = results.values != null ? (ArrayList<String>) results.values : new ArrayList<String>();
			// A count of zero invalidates the data set, telling the list its contents are gone,
			// not just changed.
			if (results!= null && results.count > 0) 
			{
				notifyDataSetChanged();
			} else 
			{
				notifyDataSetInvalidated();
			}
		}
	}

	View.OnClickListener listener = new View.OnClickListener()
	{			
		@Override
		public void onClick(final View view) 
		{
			// Reads the position set in getView, or the city name that the setTag below left there
			// on an earlier tap, until getView sets the position again.
			String city = view.getTag() instanceof String ? (String)view.getTag() : suggestions.get(((Integer)view.getTag()));
			// The value comes from the map built by the most recent search, the same one that
			// produced suggestions.
			String value = mCityList.get(city);
			if(city!= null)
			{
				// Replaces the integer position tag with the city name, which the instanceof check
				// above reads on later taps.
				view.setTag(city);
				mListener.onCitiySelected(city,value);
			}
		}
	};
}
