/*
 * Connects RecyclerView's ItemTouchHelper to an adapter that implements ItemTouchHelperAdapter, so
 * a long press drags an item up or down and each step is reported to onItemMove. Holders of view
 * type 0 get no movement flags and cannot be dragged. Swipe flags are declared, but
 * isItemViewSwipeEnabled returns false, so a swipe gesture never starts and onItemDismiss is not
 * reached by gestures.
 */
package sanity.podcast.freak;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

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
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // view type 0 cannot be moved
        if(viewHolder.getItemViewType() == 0)
            return makeMovementFlags(0,0);
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the adapter accepted the move, so dragging
        // continues from the new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);
        void onItemDismiss(int position);
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
