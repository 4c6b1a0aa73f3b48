/*
 * Gives every RecyclerView item the same fixed margin on all four sides, so neighbouring items sit
 * two margins apart.
 */
package com.obvidex.clockwidget.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * The same margin on every side of each list item.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
	private final int margin;

	public MarginDecoration(Context context) {
		// Four density-independent pixels converted for this screen and truncated: at density 2.0
		// that is 8 px per side.
		margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(margin, margin, margin, margin);
	}
}
