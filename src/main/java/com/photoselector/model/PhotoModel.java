package com.photoselector.model;

import com.photoselector.ui.PhotoItemObj;

import java.io.Serializable;

/**
 * One device photo in the picker: its file path and whether it is selected. The item showing it
 * is kept (not serialised) so a selection can be undone on screen.
 */
public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originalPath;
	private boolean isChecked;
	private transient PhotoItemObj item;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setItem(PhotoItemObj item) {
		this.item = item;
	}

	/** Clears the check mark on the item that shows this photo, if one is bound. */
	public void unselect() {
		if (item != null) {
			item.unselect();
		}
	}
}
