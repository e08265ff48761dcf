/*
 * A LinearLayoutManager that lays out items beyond the visible area, so they are ready before
 * scrolling reaches them. getExtraLayoutSpace returns the configured pixel amount only when it is
 * positive; the default of -3, zero or any other non-positive value gives 1000 pixels instead.
 */
package sanity.podcast.freak;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {
    private int extraLayoutSpace = -3;
    private Context context;

    public PreCachingLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public PreCachingLayoutManager(Context context, int extraLayoutSpace) {
        super(context);
        this.context = context;
        this.extraLayoutSpace = extraLayoutSpace;
    }

    public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    public void setExtraLayoutSpace(int extraLayoutSpace) {
        this.extraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // For example, setExtraLayoutSpace(500) yields 500, while setExtraLayoutSpace(0) yields
        // 1000.
        if (extraLayoutSpace > 0) {
            return extraLayoutSpace;
        }
        // default extra space when none was set
        return 1000;
    }
}
