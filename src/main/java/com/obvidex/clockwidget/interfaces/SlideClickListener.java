/*
 * Callbacks for a selected Slide and for changes to the slides.
 */
package com.obvidex.clockwidget.interfaces;

import com.obvidex.clockwidget.models.db.Slide;

public interface SlideClickListener {
	void onSlideClick(Slide slide);

	void onSlideUpdates();
}
