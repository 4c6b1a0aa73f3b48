/*
 * Feeds a list of photo models to a RecyclerView grid of three square columns. Each bind attaches
 * a model to a PhotoItemHolder, restores its checked state and sets its click position. update
 * replaces the list contents and rebinds everything.
 */
package com.photoselector.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.photoselector.R;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorRvAdapter extends RecyclerView.Adapter<PhotoItemHolder>{

    /**
     * Number of columns; setItemWidth divides the available width among this many cells.
     */
    private int horizentalNum = 3;

    private LayoutInflater mInflater;
    Context mContext;
    List<PhotoModel> mModels;
    private int itemWidth;
    PhotoItem.onPhotoItemCheckedListener mListener;
    PhotoItem.onItemClickListener mCallback;
    private AbsListView.LayoutParams itemLayoutParams;//每个条目的params
    View.OnClickListener mCameraListener;

    public PhotoSelectorRvAdapter(Context context, ArrayList<PhotoModel> models,
                                  int screenWidth, PhotoItem.onPhotoItemCheckedListener listener,
                                  PhotoItem.onItemClickListener callback,View.OnClickListener cameraListener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mModels = models;
        mListener = listener;
        mCallback = callback;
        mCameraListener = cameraListener;
        setItemWidth(screenWidth);
    }

    public void setItemWidth(int widthSize) {
        // Two gaps separate three cells. With a width of 1080 and a spacing of 6 px, (1080 - 12) /
        // 3 = 356, and integer division drops any remainder.
        itemWidth = (widthSize - mContext.getResources()
                .getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing)
                * (horizentalNum - 1)) / horizentalNum;
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public PhotoItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = mInflater.inflate(R.layout.layout_photoitem,parent,false);
        // Views created before a later setItemWidth call keep the params they were given.
        itemview.setLayoutParams(itemLayoutParams);
        return new PhotoItemHolder(itemview,mListener);
    }

    @Override
    public void onBindViewHolder(PhotoItemHolder holder, int position) {
        PhotoModel model = mModels.get(position);
        // The model must be bound before setSelected, which returns early while the holder has no
        // model.
        holder.setImageDrawable(model);
        holder.setSelected(model.isChecked());
        holder.setOnClickListener(mCallback,position);
    }

    @Override
    public int getItemCount() {
        return mModels == null?0: mModels.size();
    }

    public void update(List<PhotoModel> models) {
        if (models == null) {
            return;
        }
        // mModels is the list passed to the constructor, so the caller's list is emptied and
        // refilled in place.
        mModels.clear();
        for (PhotoModel model : models) {
            mModels.add(model);
        }
        notifyDataSetChanged();
    }
}
