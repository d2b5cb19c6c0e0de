/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter. Long-press dragging and
 * swiping are enabled for every row; vertical drags are reported to the adapter as from and to
 * positions, and horizontal swipes as a dismissal of the swiped position.
 */
package com.draranor.audio_video_manager.ItemTouchHelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drags a row up or down to reorder; a swipe to either side removes it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // The adapter's boolean tells ItemTouchHelper whether the move was applied; both positions
        // are read at the moment of the callback.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter is expected to remove the row at this position, since the swiped view has
        // already left the screen.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
