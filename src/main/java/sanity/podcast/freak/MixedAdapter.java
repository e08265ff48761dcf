/*
 * Shows search-style results that mix podcasts and episodes, each in its own card layout, with
 * Podcast elements as type 0 and everything else as type 1. Episode cards also show the download
 * state through a shared DownloadIconAnimator, and a watched marker when the episode is in a
 * snapshot of the completed playlist. Card colours come from each podcast's dominant colour. When
 * that colour is still 0, bindCardColor starts one background load per collection id and parks the
 * holders until the result is posted back to the main thread. Taps on the card and its icons go to
 * a single click callback with the adapter position.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

public class MixedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater inflater;

    /**
     * Shared by all episode cards so that download-state animations are tracked per episode id
     * across rebinds.
     */
    private final DownloadIconAnimator downloadIconAnimator = new DownloadIconAnimator();


    private ClickCallback clickCallback;
    private LongPressCallback longPressCallback;

    private List items = Collections.EMPTY_LIST;
    /**
     * Detached copy of the completed playlist's episodes. It is taken in the constructor and
     * replaced only by refreshCompletedEpisodes.
     */
    private List completedEpisodes;
    private Context context;
    /**
     * Created on the thread that builds the adapter. Colour results are posted through it, so the
     * holders are only touched there.
     */
    private Handler handler = new Handler();
    /**
     * Holders waiting for a podcast's colours. Entries are added during binding and removed in the
     * posted callback once their colour is applied or their podcast is no longer valid.
     */
    private List<ElementViewHolder> pendingHolders = new ArrayList<>();
    /**
     * Collection ids whose colours are being loaded. It is a synchronized set, and it lets later
     * binds of the same podcast wait for the first load instead of starting another.
     */
    private Set<String> pendingCollectionIds = Collections.synchronizedSet(new HashSet<>());

    public MixedAdapter(Context context, List<Object> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        refreshCompletedEpisodes();
    }

    @Override
    public int getItemCount() {
         return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Podcast) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)){
            case 0:
                PodcastViewHolder podcastViewHolder = (PodcastViewHolder) holder;
                final Podcast podcast = ((Podcast) items.get(position));
                podcastViewHolder.podcast = podcast;
                podcastViewHolder.titleText.setText(podcast.getCollectionName());
                podcastViewHolder.descriptionText.setText(podcast.getArtistName());
                podcastViewHolder.dateText.setText(CommonOperations.trimDescription(podcast.getDescription()));
                // The subtitle written on the previous line is overwritten with the description
                // stripped of tags and line breaks. This assumes every podcast has a non-null
                // description.
                String subtitle = podcast.getDescription().replaceAll("\\<[^>]*>","").replaceAll("(\r\n|\n)", "");

                podcastViewHolder.dateText.setText(subtitle);
                bindCardColor(podcastViewHolder, podcast);
                // The subscribed icon appears if either the object's own flag or the user data
                // store says the podcast is subscribed.
                if (podcast.isSubscribed() || UserDataManager.getInstance(this.context).isPodcastSubscribed(podcast))
                {
                    podcastViewHolder.subscribeIcon.getIcon().icon("cmd_check_circle_outline");
                }
                else
                {
                    podcastViewHolder.subscribeIcon.getIcon().icon("cmd_plus_circle");
                }

                Picasso.get().load(podcast.getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                        into(podcastViewHolder.coverImage);



                break;
            case 1:
                EpisodeElementViewHolder eepisodeViewHolder = (EpisodeElementViewHolder) holder;
                final Episode episode = (Episode)items.get(position);
                ((ElementViewHolder) holder).podcast = episode.getPodcast();
                // Only an uncoloured podcast goes through bindCardColor here. The card is still
                // given the dark colour on the line that sets the card background, whatever this
                // check found.
                if (episode.getPodcast().getDominantColor() == 0)
                {
                    bindCardColor(eepisodeViewHolder, episode.getPodcast());

                }

                eepisodeViewHolder.titleText.setText(episode.getTitle());
                String date = episode.getDuration();
                // Without a duration, the date line shows the row's place in the list. For
                // example, position 2 in 10 items reads "3 / 10".
                if (date == null) {
                    date = (position+1)+" / "+items.size();
                }
                eepisodeViewHolder.dateText.setText(date);
                if (episode.getSummary() != null  && !episode.getSummary().isEmpty() )
                {
                    String descriptionText = episode.getSummary().replaceAll("\\<[^>]*>","").replaceAll("(\r\n|\n)", "");
                    eepisodeViewHolder.descriptionText.setText(CommonOperations.trimDescription(descriptionText));

                }
                else
                {
                    eepisodeViewHolder.descriptionText.setText(episode.getTitle());
                }
                // A failed episode image falls back to the podcast artwork. The episode's image
                // URL is set to that artwork so later binds ask for it directly. With no episode
                // image and no artwork, the cover keeps whatever the holder last showed.
                if (episode.getImageUrl() != null && !episode.getImageUrl().isEmpty() ) {
                    Picasso.get().load(episode.getImageUrl()).placeholder(R.drawable.placeholder).fit().centerCrop().
                            into(eepisodeViewHolder.coverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(episode.getPodcast().getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                                            into(eepisodeViewHolder.coverImage);
                                    episode.setImageUrl(episode.getPodcast().getArtworkUrlBig());

                                }
                            });
                } else {
                    if (episode.getPodcast().getArtworkUrlBig() != null && !episode.getPodcast().getArtworkUrlBig().isEmpty() ) {
                        Picasso.get().load(episode.getPodcast().getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                                into(eepisodeViewHolder.coverImage);
                    }
                }
                eepisodeViewHolder.cardView.setCardBackgroundColor(episode.getPodcast().getDominantColorDark());
                this.downloadIconAnimator.bind(eepisodeViewHolder.downloadIcon, episode.realmGet$id(), episode.getDownloadState());
                // Membership is checked against the snapshot in completedEpisodes. To reflect new
                // completions, call refreshCompletedEpisodes and then rebind.
                if (completedEpisodes.contains(episode)) {
                    eepisodeViewHolder.watchedLayout.setVisibility(View.VISIBLE);
                } else {
                    eepisodeViewHolder.watchedLayout.setVisibility(View.GONE);
                }

                break;
            default:

                break;
        }
    }

    /**
     * Reads the completed playlist from the shared data manager and keeps a detached copy, so the
     * list stays usable after the Realm data changes.
     */
    public void refreshCompletedEpisodes() {
        completedEpisodes = UserDataManager.getInstance(this.context).copyFromRealm(UserDataManager.getInstance(this.context).
                getPlaylist(CommonConstants.COMPLETE_PLAYLIST).getEpisodes());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 0 is a podcast card and type 1 is an episode card. Any other value returns
        // null, which getItemViewType never produces.
        switch (viewType)

        {
            case 0:
                View podcastView = inflater.inflate(R.layout.podcast_view, viewGroup, false);

                return new PodcastViewHolder(podcastView);
            case 1:
                View episodeView = inflater.inflate(R.layout.episode_view, viewGroup, false);

                return new EpisodeElementViewHolder(episodeView);
            default:
                return null;

        }
    }

    public void setClickCallback(ClickCallback clickCallback)
    {
        this.clickCallback = clickCallback;
    }

    public interface ClickCallback
    {
        void itemClick(View view, int position);
    }

    public interface LongPressCallback {
        void longPressed(View view, int position);
    }

    /**
     * Common base class for both card holders. It keeps the card view and the podcast last bound
     * to it, which the colour callback uses to match a holder to a finished load.
     */
    public class ElementViewHolder extends RecyclerView.ViewHolder {

        protected CardView cardView;
        protected Podcast podcast;

        public ElementViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class PodcastViewHolder extends ElementViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private TextView titleText;
        private TextView descriptionText;
        private TextView dateText;
        private ImageView coverImage;
        private IconicsImageView subscribeIcon;

        public PodcastViewHolder(View iv)
        {
            super(iv);
            titleText = iv.findViewById(R.id.textView);
            descriptionText = iv.findViewById(R.id.episodeDesc);
            dateText = iv.findViewById(R.id.date);
            coverImage = iv.findViewById(R.id.appIcon);
            subscribeIcon = iv.findViewById(R.id.subscribe);

            cardView = iv.findViewById(R.id.main_container);
            // Sets the cover to a square of 100 density-independent pixels in actual pixels. For
            // example, density 2.0 gives 200 px for both sides.
            int size = (int)(100 * context.getResources().getDisplayMetrics().density);
            coverImage.getLayoutParams().height = size;
            coverImage.getLayoutParams().width = size;

            subscribeIcon.setOnClickListener(this);
            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }

        public void onClick(View v)
        {
            // A negative adapter position means the holder is no longer attached to an item, so
            // the click is dropped.
            if (this.getAdapterPosition() >= 0)
            {
                if (clickCallback != null) {
                    clickCallback.itemClick(v, this.getAdapterPosition());

                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (longPressCallback != null)
            {
                longPressCallback.longPressed(v, this.getAdapterPosition());

            }
            // The long press is not consumed, so the view's normal click handling still runs when
            // the finger lifts.
            return false;
        }
    }

    class EpisodeElementViewHolder extends ElementViewHolder  implements View.OnClickListener
    {
        private TextView titleText;
        private TextView descriptionText;
        private TextView dateText;
        private ImageView coverImage;
        private IconicsImageView moreIcon;
        private IconicsImageView downloadIcon;
        private LinearLayout watchedLayout;

        public EpisodeElementViewHolder(View iv)
        {
            super(iv);
            titleText = iv.findViewById(R.id.episodeTitle);
            descriptionText = iv.findViewById(R.id.episodeDesc);
            dateText = iv.findViewById(R.id.date);
            coverImage = iv.findViewById(R.id.cover);
            cardView = iv.findViewById(R.id.main_container);
            moreIcon = iv.findViewById(R.id.more);
            downloadIcon = iv.findViewById(R.id.download);
            watchedLayout = iv.findViewById(R.id.watched);

            // The card, the more icon and the download icon all report through the same itemClick.
            // The receiver tells them apart by the view argument.
            iv.setOnClickListener(this);
            moreIcon.setOnClickListener(this);
            downloadIcon.setOnClickListener(this);
        }

        public void onClick(View v)
        {
            if (this.getAdapterPosition() >= 0)
            {
                if (clickCallback != null) {
                    clickCallback.itemClick(v, this.getAdapterPosition());

                }
            }

        }

    }

    /**
     * A podcast whose dominant colour is 0 has no colours yet. Its holder is queued, and the first
     * bind for that collection id starts the load, while later ones just wait. A podcast that
     * already has colours is applied at once: the full colour for podcast cards and the dark
     * variant for episode cards.
     */
    private void bindCardColor(ElementViewHolder holder, Podcast podcast) {
        if (podcast.getDominantColor() == 0) {
            pendingHolders.add(holder);
            String colIdFinal = podcast.getCollectionId();
            // Colors for this podcast are already being loaded; the holder is updated when they arrive
            if (colIdFinal != null && !pendingCollectionIds.add(colIdFinal)) {
                return;
            }
            // A Realm-managed podcast is copied out before it is handed to another thread, since
            // managed objects are tied to their own thread. Only in that case is the loaded result
            // written back to the store.
            boolean wasManaged = podcast.isManaged();
            Podcast detached = wasManaged ? podcast.getRealm().copyFromRealm(podcast) : podcast;
            // The callback runs on the loader thread and posts to the handler, which keeps all
            // holder and list access on the adapter's thread.
            detached.setOnColorsLoadedCallback(p -> handler.post(() -> {
                for (Iterator<ElementViewHolder> iterator = pendingHolders.iterator(); iterator.hasNext(); ) {
                    ElementViewHolder next = iterator.next();
                    Podcast holderPod = next.podcast;
                    // Holders whose podcast is gone or deleted from Realm are dropped without
                    // colouring, so the queue does not keep stale rows.
                    if (holderPod == null || !RealmObject.isValid(holderPod)) {
                        iterator.remove();
                        continue;
                    }
                    // Only holders still showing the same collection id are coloured. A recycled
                    // holder now bound to another podcast keeps waiting for its own load.
                    if (colIdFinal != null && colIdFinal.equals(holderPod.getCollectionId())) {
                        if (next instanceof PodcastViewHolder) {
                            next.cardView.setCardBackgroundColor(p.getDominantColor());
                        } else {
                            next.cardView.setCardBackgroundColor(p.getDominantColorDark());
                        }
                        iterator.remove();
                    }
                }
                // Releasing the id allows a later bind to start a fresh load if the colour is
                // still 0.
                if (colIdFinal != null) {
                    pendingCollectionIds.remove(colIdFinal);
                }
            }));
            // The load and the write-back use a unique data-manager instance created for this
            // thread, which is finished once the work is done.
            new Thread(() -> {
                detached.loadColors();
                if (wasManaged) {
                    UserDataManager.getUniqueInstance(context).addOrUpdatePodcast(detached);
                }
                UserDataManager.getUniqueInstance(context).finishUniqueRealm();
            }).start();
        } else if (holder instanceof PodcastViewHolder) {
            holder.cardView.setCardBackgroundColor(podcast.getDominantColor());
        } else {
            holder.cardView.setCardBackgroundColor(podcast.getDominantColorDark());
        }
    }
}
