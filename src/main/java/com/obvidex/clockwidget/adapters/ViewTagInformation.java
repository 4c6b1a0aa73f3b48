package com.obvidex.clockwidget.adapters;

/**
 * Tag of a thumbnail view: the image path it is meant to show, so a late load for a recycled view
 * can be dropped.
 */
public class ViewTagInformation {
	public String aImagePath;

	public ViewTagInformation() {
	}
}
