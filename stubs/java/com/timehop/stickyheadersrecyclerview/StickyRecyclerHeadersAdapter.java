// Stand-in for com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
// (com.timehop.stickyheadersrecyclerview:library), which is served only as a pre-AndroidX AAR
// (support RecyclerView) and so can't be used here. Implemented by the list adapter whose items
// are grouped under headers.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /** Items with the same id share one header; a negative id means the item has no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
