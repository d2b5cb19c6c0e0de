package com.draranor.audio_video_manager.ItemTouchHelper;

/**
 * A list that rows can be dragged within and swiped out of.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
