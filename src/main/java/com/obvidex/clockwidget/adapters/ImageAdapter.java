package com.obvidex.clockwidget.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.obvidex.clockwidget.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of catalog thumbnails; each cell is a ViewSwitcher that shows a progress bar until
 * ImageLoader delivers the image.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> mCatalog;
	public ImageLoader imageLoader;
	private String mCode;
	/**
	 * Child indexes in the ViewSwitcher; they hold only because getView adds the progress bar
	 * first and the image view second.
	 */
	public static final int PROGRESSBARINDEX = 0;
	public static final int IMAGEVIEWINDEX = 1;

	// Constructor
	public ImageAdapter(Context c,
			ArrayList<HashMap<String, String>> catalog,
			String code) {
		mContext = c;
		this.mCatalog = catalog;
		this.imageLoader = new ImageLoader(mContext);
		mCode = code;
	}

	@Override
	public int getCount() {
		return mCatalog.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		String img = mCatalog.get(position).get("img");
		// The thumbnail path is built from the category code and the "img" value of this catalog
		// entry.
		String path = "http://images.example/img/widgets/" + mCode +   "/" + "thumb"  +"/" + img;
		ViewSwitcher viewSwitcher;
		ViewTagInformation imageTagInfo;
		if (convertView == null) {
			viewSwitcher = new ViewSwitcher(mContext);
			viewSwitcher.setPadding(8, 8, 8, 8);
			ProgressBar progressBar = new ProgressBar(mContext);
			progressBar.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			viewSwitcher.addView(progressBar);

	        ImageView imageView = new ImageView(mContext);
	        imageView.setLayoutParams(new FrameLayout.LayoutParams(216, 93));
	        viewSwitcher.addView(imageView);
		} else {
			viewSwitcher = (ViewSwitcher) convertView;
		}

		// Check the imageView for setting the right image
		imageTagInfo = (ViewTagInformation) viewSwitcher.getTag();

		// A recycled cell already holding this path keeps its image; only a new cell or a
		// different path restarts loading.
		if (imageTagInfo == null || !imageTagInfo.aImagePath.equals(path)) {
			// new instance OR changed path
			imageTagInfo = new ViewTagInformation();
			imageTagInfo.aImagePath = path;
			// Set the image-Path for this imageView
			viewSwitcher.setTag(imageTagInfo);
			ImageView imageView = (ImageView)viewSwitcher.getChildAt(IMAGEVIEWINDEX);
			// now remember the imageView in the tagInfo for later usage in handleMessage()
			imageView.setTag(imageTagInfo);
			// The progress bar is shown until the loader switches the cell to the image.
			viewSwitcher.setDisplayedChild(PROGRESSBARINDEX);
			// The context must be an Activity, or this cast throws ClassCastException.
			this.imageLoader.DisplayImage(path, (Activity)mContext, imageView, viewSwitcher);
		}
		return viewSwitcher;
	}
	// The ViewHolder pattern holds references to the views for each data item in an AdapterView. 
	// This reduces the number of calls to findViewById() during the ListView's scrolling,
	// which improves performance.
	public static class ViewHolder {

		public int pos;
		public ImageView image;
	}
}
