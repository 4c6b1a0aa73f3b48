/*
 * Callback that receives the position of an item to share.
 */
package com.obvidex.clockwidget.interfaces;

public interface ShareClickListener {
	void onShareClick(int position);
}
