/*
 * Shows one photo model in a grid cell, loading its image by file path and mirroring its checked
 * state in a check box and a gray tint. The holder and the model point at each other, so the model
 * can reach the holder that currently shows it. User toggles go to the checked listener; toggles
 * made through setSelected do not.
 */
package com.photoselector.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.photoselector.R;
import com.photoselector.model.PhotoModel;

public class PhotoItemHolder extends RecyclerView.ViewHolder implements
		CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, View.OnClickListener,PhotoItemObj{

	/** 图片控件 */
	private ImageView ivPhoto;
	/** 选择按钮 */
	private CheckBox cbPhoto;
	/** 是否正在由代码设置选中状态（此时不回调监听器） */
	private boolean isCheckAll;
	/** 图片对应的model */
	private PhotoModel photo;

	private PhotoSelectorAdapter mAdapter = null;
	private PhotoItem.onPhotoItemCheckedListener listener;
	private PhotoItem.onItemClickListener clickListener;
	private int position;

	public PhotoItemHolder(View itemView) {
		super(itemView);

	}

	/**
	 * Only this constructor finds the views and wires the long-click and check box callbacks back
	 * into this holder.
	 */
	public PhotoItemHolder(View itemView,PhotoItem.onPhotoItemCheckedListener l) {
		super(itemView);
		listener = l;
		itemView.setOnLongClickListener(this);

		ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo_lpsi);
		cbPhoto = (CheckBox) itemView.findViewById(R.id.cb_photo_lpsi);
		cbPhoto.setOnCheckedChangeListener(this);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isCheckAll is true only inside setSelected, so user toggles and unselect reach the
		// listener but programmatic selection does not.
		if(!isCheckAll){
			listener.onCheckedChanged(photo, buttonView, isChecked);
		}
		if (isChecked) {
			setDrawingable();
			ivPhoto.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else {
			ivPhoto.clearColorFilter();
		}
		photo.setChecked(isChecked);
	}

	public void setImageDrawable(PhotoModel photo) {
		// The model shown before no longer reaches this recycled holder.
		if(this.photo != null) this.photo.setItem(null);
		this.photo = photo;
		if(photo != null) this.photo.setItem(this);
		ImageLoader.getInstance().displayImage("file://"+photo.getOriginalPath(), ivPhoto);
	}

	private void setDrawingable() {
		ivPhoto.setDrawingCacheEnabled(true);
		ivPhoto.buildDrawingCache();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		clickListener.onItemClick(position);
	}

	@Override
	public void unselect() {
		// This change fires onCheckedChanged with isCheckAll false, so the listener is told and
		// the model is marked unchecked.
		cbPhoto.setChecked(false);
		ivPhoto.clearColorFilter();
	}


	public void setSelected(boolean select){
		// onCheckedChanged writes to the bound model, so no state is set before a model exists.
		if(photo == null){
			return;
		}
		isCheckAll = true;
		cbPhoto.setChecked(select);
		isCheckAll = false;
		// setChecked fires no callback when the state is unchanged, so the tint is cleared here as
		// well.
		if(!select){
			ivPhoto.clearColorFilter();
		}
	}

	public void setOnClickListener(PhotoItem.onItemClickListener listener,int position){
		clickListener = listener;
		this.position = position;
		if(listener != null) itemView.setOnClickListener(this);
	}
}
