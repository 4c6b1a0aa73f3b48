package com.obvidex.clockwidget.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Vertical drag moves a row, a sideways swipe removes it. Dragging starts from the row's handle
 * (the adapter calls ItemTouchHelper.startDrag), so long press does not start it.
 */
public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

	public interface ActionCompletionContract {
		void onViewMoved(int oldPosition, int newPosition);

		void onViewSwiped(int position);
	}

	private final ActionCompletionContract contract;

	public SwipeAndDragHelper(ActionCompletionContract contract) {
		this.contract = contract;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		contract.onViewMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		contract.onViewSwiped(viewHolder.getAdapterPosition());
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}
}
