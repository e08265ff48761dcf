package sanity.podcast.freak;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sanity.itunespodcastcollector.podcast.data.Episode;

/**
 * Adapter for episode rows (type 1, layout episode_view), optionally preceded by one filter header
 * row (type 0, layout filter_header) holding the filter box and the sort button. Rows can be
 * dragged to reorder them; with a playlist name set, the new order is stored in that playlist.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    protected final Context context;
    private final LayoutInflater inflater;
    private final DownloadIconAnimator downloadIconAnimator = new DownloadIconAnimator();

    /**
     * The caller's list itself, not a copy, so its changes show after a notify.
     */
    protected final List<Episode> episodes;

    private EpisodeCallback episodeCallback;
    private HeaderClickCallback headerClickCallback;
    private FilterTextChangedCallback filterTextChangedCallback;

    private boolean hasHeader = false;
    private boolean forceShowEpisodeImages = false;
    private String playlistNameToModify;

    /**
     * Download states shown ahead of the stored ones, by episode id: {old state, new state}. The
     * new state is shown while the episode still reports the old one, until the list reloads.
     */
    private final Map<String, int[]> pendingDownloadStates = new HashMap<>();

    public EpisodeAdapter(Context context, List<Episode> episodes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.episodes = episodes;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A reloaded list shows the stored states.
                pendingDownloadStates.clear();
            }
        });
    }

    /**
     * Adapter positions count the header row; list indexes don't.
     */
    protected int headerOffset() {
        return hasHeader ? 1 : 0;
    }

    protected Episode getEpisode(int position) {
        return episodes.get(position - headerOffset());
    }

    @Override
    public int getItemCount() {
        return episodes.size() + headerOffset();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header row, which SimpleItemTouchHelperCallback never moves.
        if (hasHeader && position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            return new FilterHeaderHolder(inflater.inflate(R.layout.filter_header, viewGroup, false));
        }
        return new EpisodeViewHolder(inflater.inflate(R.layout.episode_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // The header keeps its typed text and listeners; there is nothing to bind.
            return;
        }
        EpisodeViewHolder h = (EpisodeViewHolder) holder;
        final Episode episode = getEpisode(position);

        h.titleText.setText(episode.getTitle());

        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(episode.getOrGeneratePublishedDate());
        if (episode.getDuration() != null && !episode.getDuration().isEmpty()) {
            date += " - " + episode.getDuration();
        }
        h.dateText.setText(date);

        if (episode.getSummary() != null && !episode.getSummary().isEmpty()) {
            String descriptionText = episode.getSummary().replaceAll("\\<[^>]*>", "").replaceAll("(\r\n|\n)", "");
            h.descriptionText.setText(CommonOperations.trimDescription(descriptionText));
        } else {
            // With no summary, the row shows the podcast name instead.
            h.descriptionText.setText(episode.getPodcast().getCollectionName());
        }

        // Episode images are shown when forced or when the podcast asks for them, otherwise the
        // podcast cover.
        String imageUrl = forceShowEpisodeImages || episode.getPodcast().isShowEpisodeImage()
                ? episode.getImageUrl() : episode.getPodcast().getArtworkUrlBig();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).placeholder(R.drawable.placeholder).fit().centerCrop().into(h.coverImage);
        } else {
            Picasso.get().load(R.drawable.placeholder).fit().centerCrop().into(h.coverImage);
        }

        h.cardView.setCardBackgroundColor(episode.getPodcast().getDominantColorDark());

        int downloadState = episode.getDownloadState();
        int[] pending = pendingDownloadStates.get(episode.getId());
        if (pending != null) {
            if (pending[0] == downloadState) {
                downloadState = pending[1];
            } else {
                // The stored state has moved on, so it is shown from now on.
                pendingDownloadStates.remove(episode.getId());
            }
        }
        downloadIconAnimator.bind(h.downloadIcon, episode.getId(), downloadState);

        if (UserDataManager.getInstance(context).isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST)) {
            h.watchedLayout.setVisibility(View.VISIBLE);
        } else {
            h.watchedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows newState on the row at once, before the download service has stored it.
     */
    public void showDownloadStateNow(int position, String episodeId, int oldState, int newState) {
        pendingDownloadStates.put(episodeId, new int[]{oldState, newState});
        notifyItemChanged(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        int from = fromPosition - headerOffset();
        int to = toPosition - headerOffset();
        // Nothing moves onto or from the header row.
        if (from < 0 || to < 0 || from >= episodes.size() || to >= episodes.size()) {
            return;
        }
        // Adjacent swaps shift every item between the two positions by one place.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(episodes, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(episodes, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if (playlistNameToModify != null) {
            UserDataManager.getInstance(context).replaceEpisodeList(playlistNameToModify, new ArrayList<>(episodes));
        }
    }

    @Override
    public void onItemDismiss(int position) {
        int index = position - headerOffset();
        if (index < 0 || index >= episodes.size()) {
            return;
        }
        Episode episode = episodes.remove(index);
        notifyItemRemoved(position);
        if (playlistNameToModify != null) {
            UserDataManager.getInstance(context).removeEpisodeFromPlaylist(episode, playlistNameToModify);
        }
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        notifyDataSetChanged();
    }

    public void setForceShowEpisodeImages(boolean forceShowEpisodeImages) {
        this.forceShowEpisodeImages = forceShowEpisodeImages;
        notifyDataSetChanged();
    }

    public void setPlaylistNameToModify(String playlistNameToModify) {
        this.playlistNameToModify = playlistNameToModify;
    }

    public void setEpisodeClickCallback(EpisodeCallback episodeCallback) {
        this.episodeCallback = episodeCallback;
    }

    public void setHeaderClickCallback(HeaderClickCallback headerClickCallback) {
        this.headerClickCallback = headerClickCallback;
    }

    public void setFilterTextChangedCallback(FilterTextChangedCallback filterTextChangedCallback) {
        this.filterTextChangedCallback = filterTextChangedCallback;
    }

    public interface EpisodeCallback {
        void onEpisodeClicked(View view, Episode episode, int position);
    }

    public interface HeaderClickCallback {
        void onHeaderClicked(View view);
    }

    public interface FilterTextChangedCallback {
        void onFilterTextChanged(CharSequence s);
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView descriptionText;
        private TextView dateText;
        private ImageView coverImage;
        private CardView cardView;
        private IconicsImageView moreIcon;
        private IconicsImageView downloadIcon;
        private LinearLayout watchedLayout;

        EpisodeViewHolder(View iv) {
            super(iv);
            titleText = iv.findViewById(R.id.episodeTitle);
            descriptionText = iv.findViewById(R.id.episodeDesc);
            dateText = iv.findViewById(R.id.date);
            coverImage = iv.findViewById(R.id.cover);
            cardView = iv.findViewById(R.id.main_container);
            moreIcon = iv.findViewById(R.id.more);
            downloadIcon = iv.findViewById(R.id.download);
            watchedLayout = iv.findViewById(R.id.watched);

            iv.setOnClickListener(this);
            moreIcon.setOnClickListener(this);
            downloadIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The callback tells the row, the more button and the download button apart by the
            // view's id. Clicks on a row being removed (position -1) are ignored.
            int position = getAdapterPosition();
            if (position >= 0 && episodeCallback != null) {
                episodeCallback.onEpisodeClicked(v, getEpisode(position), position);
            }
        }
    }

    class FilterHeaderHolder extends RecyclerView.ViewHolder {

        FilterHeaderHolder(View iv) {
            super(iv);
            EditText filterEditText = iv.findViewById(R.id.filterEditText);
            IconicsImageView filterMore = iv.findViewById(R.id.filterMore);

            filterMore.setOnClickListener(v -> {
                if (headerClickCallback != null) {
                    headerClickCallback.onHeaderClicked(v);
                }
            });
            filterEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (filterTextChangedCallback != null) {
                        filterTextChangedCallback.onFilterTextChanged(s);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }
}
