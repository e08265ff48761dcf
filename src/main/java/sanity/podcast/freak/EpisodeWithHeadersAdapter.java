package sanity.podcast.freak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.Calendar;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;

/**
 * EpisodeAdapter that also supplies sticky date headers (layout view_header): consecutive
 * episodes of the same Episode.DateType share one header, shown by a
 * StickyRecyclerHeadersDecoration.
 */
public class EpisodeWithHeadersAdapter extends EpisodeAdapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Null keeps the colors of the header layout.
     */
    private Integer headerBackgroundColor;
    private Integer headerTextColor;

    public EpisodeWithHeadersAdapter(Context context, List<Episode> episodes) {
        super(context, episodes);
    }

    @Override
    public long getHeaderId(int position) {
        // The filter header row gets no date header; a negative id means none.
        if (getItemViewType(position) == 0) {
            return -1;
        }
        return getEpisode(position).getDateType(Calendar.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView headerView = (TextView) holder.itemView;
        headerView.setText(CommonOperations.convertDateTypeToString(context, getHeaderId(position)));
        if (headerBackgroundColor != null) {
            headerView.setBackgroundColor(headerBackgroundColor);
        }
        if (headerTextColor != null) {
            headerView.setTextColor(headerTextColor);
        }
    }

    /**
     * Takes a color value, despite the name. Headers already drawn keep their colors until the
     * decoration is replaced (EpisodeListFragment.resetHeader).
     */
    public void setHeaderBackgroundColorId(int color) {
        this.headerBackgroundColor = color;
    }

    /**
     * Takes a color value, despite the name.
     */
    public void setHeaderTextColorId(int color) {
        this.headerTextColor = color;
    }
}
