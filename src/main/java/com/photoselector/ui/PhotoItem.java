package com.photoselector.ui;

import android.widget.CompoundButton;

import com.photoselector.model.PhotoModel;

/**
 * Listeners of a photo cell in the picker grid.
 */
public class PhotoItem {

	/** A photo's check box changed by the user. */
	public interface onPhotoItemCheckedListener {
		void onCheckedChanged(PhotoModel photoModel, CompoundButton buttonView, boolean isChecked);
	}

	/** A photo cell was tapped. */
	public interface onItemClickListener {
		void onItemClick(int position);
	}
}
