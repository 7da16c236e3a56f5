/*
 * Drag-to-reorder for a RecyclerView: a long press starts a drag that can move only up or down,
 * swiping is off, and each step of the drag reaches the listener as a move between two adapter
 * positions. The listener's return value tells ItemTouchHelper whether to accept the move.
 */
package com.norbetix.sh.others;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class OnlineReportListCallback extends ItemTouchHelper.Callback {

    private ItemTouchMoveListener mListener;

    public OnlineReportListCallback(ItemTouchMoveListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The 0 for swipe directions means onSwiped is never reached.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Positions are read at each step, so after the listener moves an item the next step
        // starts from its new position.
        return mListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    public interface ItemTouchMoveListener {
        boolean onItemMove(int fromPosition, int toPosition);
    }
}
