// Stand-in for com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
// (com.timehop.stickyheadersrecyclerview:library), which is served only as a pre-AndroidX AAR
// (support RecyclerView) and so can't be used here. For a vertical list: reserves room above the
// first item of each header group, draws that group's header there, and keeps the header of the
// first visible item's group pinned at the top until the next group's header pushes it up.
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter<?> adapter;
    /** Header views by header id, created and bound once per decoration. */
    private final Map<Long, View> headers = new HashMap<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            outRect.set(0, getHeader(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int stickyPosition = RecyclerView.NO_POSITION;
        View stickyChild = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || adapter.getHeaderId(position) < 0) continue;
            if (stickyChild == null) {
                // The first visible item with a header: its group's header is drawn last, pinned.
                stickyChild = child;
                stickyPosition = position;
            } else if (startsGroup(position)) {
                View header = getHeader(parent, position);
                draw(canvas, header, left, (int) (child.getTop() + child.getTranslationY()) - header.getHeight());
            }
        }
        if (stickyChild == null) return;

        View header = getHeader(parent, stickyPosition);
        int top = parent.getPaddingTop();
        if (startsGroup(stickyPosition)) {
            top = Math.max(top, stickyChild.getTop() - header.getHeight());
        }
        // The next group's header pushes the pinned one up as it reaches it.
        long stickyId = adapter.getHeaderId(stickyPosition);
        for (int i = parent.indexOfChild(stickyChild) + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            long id = adapter.getHeaderId(position);
            if (id != stickyId && id >= 0 && startsGroup(position)) {
                int nextTop = child.getTop() - getHeader(parent, position).getHeight();
                top = Math.min(top, nextTop - header.getHeight());
                break;
            }
        }
        draw(canvas, header, left, top);
    }

    private static void draw(Canvas canvas, View header, int left, int top) {
        canvas.save();
        canvas.translate(left, top);
        header.draw(canvas);
        canvas.restore();
    }

    /** Whether the item has a header and is the first of its group. */
    private boolean startsGroup(int position) {
        long id = adapter.getHeaderId(position);
        return id >= 0 && (position == 0 || adapter.getHeaderId(position - 1) != id);
    }

    private View getHeader(RecyclerView parent, int position) {
        long id = adapter.getHeaderId(position);
        View header = headers.get(id);
        if (header == null) {
            header = createHeader(adapter, parent, position);
            headers.put(id, header);
        }
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (header.getWidth() != width || header.isLayoutRequested()) {
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                header.setLayoutParams(lp);
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
            int heightSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED), 0, lp.height);
            header.measure(widthSpec, heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }

    private static <VH extends RecyclerView.ViewHolder> View createHeader(
            StickyRecyclerHeadersAdapter<VH> adapter, RecyclerView parent, int position) {
        VH holder = adapter.onCreateHeaderViewHolder(parent);
        adapter.onBindHeaderViewHolder(holder, position);
        return holder.itemView;
    }
}
