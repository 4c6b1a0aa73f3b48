package com.obvidex.clockwidget.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the cell view holder shared by the list cells (an icon and a label).
 */
public class WidgetsAdapter {

	public static class ViewHolder {
		public ImageView iv;
		public TextView tv;
	}
}
