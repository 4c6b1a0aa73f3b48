/*
 * Turns catalog entries, each a map with "img" and "name", into rows. It builds the thumbnail and
 * full-size URLs from the server base, the category code and the image name, tags the image view
 * with a SaleItem, and hands the thumbnail URL to ImageLoader. One click listener serves every row
 * and receives the tapped image view, so the item has to be read back from the view's tag.
 */
package com.obvidex.clockwidget.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.SaleItem;
import com.obvidex.clockwidget.utils.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Catalog rows of one category: each shows the item's thumbnail, and its image carries a
 * SaleItem whose path_purchase is the full-size background handed to the click listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemHolder> {
	private Activity mActivity;
	/**
	 * Entries are typed Object but each must be a HashMap<String, String>, or the cast in
	 * onBindViewHolder throws.
	 */
	private List<Object> mCatalog;
	private String mCode;
	private View.OnClickListener mListener;
	private ImageLoader mImageLoader;

	public CategoryAdapter(Activity activity, List<Object> catalog, String code, View.OnClickListener listener) {
		mActivity = activity;
		mCatalog = catalog;
		mCode = code;
		mListener = listener;
		mImageLoader = new ImageLoader(activity);
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_item, parent, false);
		return new ItemHolder(v);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> item = (HashMap<String, String>) mCatalog.get(position);
		String base = Settings.getInstance(mActivity).getServerUrl("http://images.example/") + "img/widgets/" + mCode + "/";
		SaleItem sale = new SaleItem(base + "thumb/" + item.get("img"), item.get("name"), mCode, base + item.get("img"));
		holder.name.setText(item.get("name"));
		// ImageLoader shows the thumbnail only while the view's SaleItem still names its URL.
		holder.image.setTag(sale);
		// Holders are recycled, so the placeholder is set first; otherwise the previous item's
		// picture stays visible until the new one loads.
		holder.image.setImageResource(R.drawable.empty_tumb);
		holder.image.setOnClickListener(mListener);
		mImageLoader.DisplayWidget(sale.path, mActivity, holder.image);
	}

	@Override
	public int getItemCount() {
		return mCatalog.size();
	}

	static class ItemHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView name;

		ItemHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.catalog_image);
			name = (TextView) v.findViewById(R.id.catalog_name);
		}
	}
}
