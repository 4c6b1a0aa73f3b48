/*
 * Binds slide rows and writes the edits reported by SwipeAndDragHelper back to storage. A move or
 * swipe first updates Settings, then changes the in-memory list, then notifies the RecyclerView,
 * and finally calls the listener's onSlideUpdates. Handle drags only start after setTouchHelper
 * has been called. setSlideList only swaps the reference and calls no notify method.
 */
package com.obvidex.clockwidget.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.interfaces.SlideClickListener;
import com.obvidex.clockwidget.models.db.Slide;
import com.obvidex.clockwidget.services.WidgetService;
import com.obvidex.clockwidget.utils.SwipeAndDragHelper;

import java.util.Collections;
import java.util.List;

/**
 * The user's slides in slideshow order. A tap shows the slide, dragging a row by its handle moves
 * it (the two slides swap their index), swiping it away deletes it.
 */
public class SlidesAdapter extends RecyclerView.Adapter<SlidesAdapter.SlideHolder>
		implements SwipeAndDragHelper.ActionCompletionContract {

	private Context mContext;
	private List<Slide> mSlides;
	private SlideClickListener mListener;
	private ItemTouchHelper mTouchHelper;

	/**
	 * The list may be null (no slide database), which shows no rows.
	 */
	public SlidesAdapter(Context context, List<Slide> slides, SlideClickListener listener) {
		mContext = context;
		mSlides = slides;
		mListener = listener;
	}

	public void setTouchHelper(ItemTouchHelper touchHelper) {
		mTouchHelper = touchHelper;
	}

	public void setSlideList(List<Slide> slides) {
		mSlides = slides;
	}

	@Override
	public SlideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_item, parent, false);
		return new SlideHolder(v);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(final SlideHolder holder, int position) {
		final Slide slide = mSlides.get(position);
		holder.image.setImageResource(R.drawable.empty_tumb);
		// The tag records the path this row should show now; loadThumb checks it so a late result
		// for a recycled row is dropped.
		holder.image.setTag(slide.getImage());
		loadThumb(holder.image, slide.getImage());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSlideClick(slide);
			}
		});
		holder.handle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Until setTouchHelper is called, pressing the handle starts no drag.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mTouchHelper != null) {
					mTouchHelper.startDrag(holder);
				}
				// Returning false leaves the touch unconsumed, so other handlers still receive it.
				return false;
			}
		});
	}

	/**
	 * The image is read off the UI thread; a row rebound to another slide meanwhile keeps its own.
	 */
	private void loadThumb(final ImageView view, final String url) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// This uses the same order as the main screen's preview: the running service
				// first, otherwise a synchronous read on this worker thread.
				if (WidgetService.getInstance() != null) {
					return WidgetService.getInstance().getBackgroundBmp(url);
				}
				return WidgetService.getBitmapSync(mContext, url);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				// A null bitmap leaves the placeholder in place.
				if (bmp != null && url.equals(view.getTag())) {
					view.setImageBitmap(bmp);
				}
			}
		}.execute();
	}

	@Override
	public int getItemCount() {
		return mSlides == null ? 0 : mSlides.size();
	}

	@Override
	public void onViewMoved(int oldPosition, int newPosition) {
		// The two slides trade their stored index values; the list order then follows. For
		// example, moving position 0 (index 3) to position 1 (index 5) gives the moved slide 5 and
		// the other slide 3, saves both, and swaps them in the list.
		Slide from = mSlides.get(oldPosition);
		Slide to = mSlides.get(newPosition);
		int index = from.getIndex();
		from.setIndex(to.getIndex());
		to.setIndex(index);
		Settings settings = Settings.getInstance(mContext);
		settings.upateSlide(from);
		settings.upateSlide(to);
		Collections.swap(mSlides, oldPosition, newPosition);
		notifyItemMoved(oldPosition, newPosition);
		mListener.onSlideUpdates();
	}

	@Override
	public void onViewSwiped(int position) {
		// remove returns the slide it took out, and that slide is what gets deleted from storage;
		// the list shrinks before notifyItemRemoved, so the counts agree.
		Settings.getInstance(mContext).removeSlide(mSlides.remove(position));
		notifyItemRemoved(position);
		mListener.onSlideUpdates();
	}

	static class SlideHolder extends RecyclerView.ViewHolder {
		ImageView image;
		ImageView handle;

		SlideHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.slide_image);
			handle = (ImageView) itemView.findViewById(R.id.slide_handle);
		}
	}
}
