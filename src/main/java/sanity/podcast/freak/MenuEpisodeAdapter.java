/*
 * Shows a mixed list of episodes and podcasts in one compact row layout and lets the rows be
 * reordered by dragging. getItemViewType sorts each element by its runtime class, and
 * onBindViewHolder uses that type to fill the title, subtitle, cover and background colour. Covers
 * load through Picasso. When an episode image fails to load, the podcast artwork is shown instead
 * and saved back as the episode's image URL. Row taps and long presses are passed to callbacks
 * registered through the setters. Drag moves arrive through onItemMove, which reorders the backing
 * list that every other method reads.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

public class MenuEpisodeAdapter extends RecyclerView.Adapter<MenuEpisodeAdapter.EpisodeViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter{

    private LayoutInflater inflater;
    private ClickCallback clickCallback;
    private LongClickCallback longClickCallback;

    /**
     * Raw list holding both Episode and Podcast objects. It is replaced by the constructor
     * argument, which may be null; getItemCount treats null as empty. Reordering writes into this
     * list, so it must support set.
     */
    private List episodes = Collections.EMPTY_LIST;
    private Context context;

    public MenuEpisodeAdapter(Context context, List<Object> episodes)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.episodes = episodes;
    }

    @Override
    public int getItemCount()
    {
        if (episodes == null)
        {
            return 0;
        }
        return episodes.size();
    }

    /**
     * Type 1 is an Episode and type 2 is a Podcast. Any other element is reported through crashLog
     * and gets type 0, which onBindViewHolder's switch does not bind.
     */
    @Override
    public int getItemViewType(int position) {
        if (episodes.get(position) instanceof Episode) {
            return 1;
        } else if (episodes.get(position) instanceof Podcast) {
            return 2;
        }
        else
        {
            CommonOperations.crashLog("getItemCount() "+getItemCount());
            CommonOperations.crashLog(new Exception("Null_Type on getItemViewType at position = "+position+"and size = "+episodes.size()));
            return 0;
        }
    }

    /**
     * Moves the item by swapping it with each neighbour in turn, so the elements between the two
     * positions shift by one. For example, moving from 1 to 4 swaps (1,2), then (2,3), then (3,4).
     * The old item 1 ends at index 4, and the old items 2 to 4 each move down one place.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(episodes, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(episodes, i, i - 1);
            }
        }
        // Tells RecyclerView about the single move after the list is already in its final order,
        // so the row animates instead of being fully rebound.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    public interface ClickCallback
    {
        void itemClick(View view, int position, ImageView coverImage);
    }

    public interface LongClickCallback
    {
        void onLongClick(View view, int position);
    }

    public void setClickCallback(ClickCallback clickCallback)
    {
        this.clickCallback = clickCallback;
    }

    public void setLongClickCallback(LongClickCallback longClickCallback)
    {
        this.longClickCallback = longClickCallback;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position)
    {
        switch (getItemViewType(position))
        {
            case 1:
                final Episode episode = (Episode)episodes.get(position);
                episode.getIntId();
                holder.titleText.setText(episode.getTitle());
                // The summary is preferred as the subtitle. With no summary, the owning podcast's
                // collection name is used instead.
                if (episode.getSummary() != null  && !episode.getSummary().isEmpty() )
                {
                    // Removes anything between angle brackets as an HTML tag, then joins the
                    // lines, so the text shows as one plain run.
                    String subtitle = episode.getSummary().replaceAll("\\<[^>]*>","").replaceAll("(\r\n|\n)", "");
                    holder.subtitleText.setText(subtitle);
                }
                else
                {
                    holder.subtitleText.setText(episode.getPodcast().getCollectionName());
                }
                // Uses the episode's own image when it has one. Otherwise the podcast's large
                // artwork is used, and if that is missing too, the placeholder drawable.
                if (episode.getImageUrl() != null && !episode.getImageUrl().isEmpty() ) {
                    Picasso.get().load(episode.getImageUrl()).placeholder(R.drawable.placeholder).fit().centerCrop().
                            into(holder.coverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    // The episode may have been deleted from Realm by the time the
                                    // load fails, so nothing is touched unless it is still valid.
                                    if (episode.isValid()) {
                                        if (episode.getPodcast().getArtworkUrlBig() != null && !episode.getPodcast().getArtworkUrlBig().isEmpty()) {
                                            Picasso.get().load(episode.getPodcast().getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                                                    into(holder.coverImage);
                                            // Copies the episode out of Realm, points its image
                                            // URL at the podcast artwork and stores it. Later
                                            // binds then load the artwork directly instead of
                                            // retrying the failing URL. This is skipped when the
                                            // data manager reports it is closed.
                                            if (!UserDataManager.getInstance(MenuEpisodeAdapter.this.context).isClosed()) {
                                                Episode newEpisode = UserDataManager.getInstance(MenuEpisodeAdapter.this.context).copyFromRealm(episode);
                                                if (newEpisode != null) {
                                                    newEpisode.setImageUrl(episode.getPodcast().getArtworkUrlBig());
                                                    UserDataManager.getInstance(MenuEpisodeAdapter.this.context).setOrUpdateEpisodeData(newEpisode, false);
                                                }
                                            }
                                        } else {
                                            Picasso.get().load(R.drawable.placeholder).fit().centerCrop().
                                                    into(holder.coverImage);
                                        }

                                    }
                                }
                            });
                } else {
                    if (episode.getPodcast().getArtworkUrlBig() != null && !episode.getPodcast().getArtworkUrlBig().isEmpty() ) {
                        Picasso.get().load(episode.getPodcast().getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                                into(holder.coverImage);
                    } else {
                        Picasso.get().load(R.drawable.placeholder).fit().centerCrop().
                                into(holder.coverImage);
                    }
                }

                // Both views take the podcast's dominant colour. A missing podcast throws
                // NullPointerException here; it is caught and reported with the episode id and
                // title, so the bind completes without a colour.
                try {
                    holder.textLayout.setBackgroundColor(episode.getPodcast().getDominantColor());
                    holder.coverImage.setBackgroundColor(episode.getPodcast().getDominantColor());
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    CommonOperations.crashLog(episode.realmGet$id());
                    CommonOperations.crashLog(episode.getTitle());
                    CommonOperations.crashLog(e);
                }
                break;
            // Podcast rows set only the title, cover and colours, and log the list size and
            // position before reading the element.
            case 2:
                CommonOperations.crashLog("MenuEpisodeAdapter dataList size = "+episodes.size());
                CommonOperations.crashLog("MenuEpisodeAdapter position = "+position);
                final Podcast podcast = (Podcast)episodes.get(position);

                holder.titleText.setText(podcast.getCollectionName());

                if (podcast.getArtworkUrlBig() != null && !podcast.getArtworkUrlBig().isEmpty() ) {
                    Picasso.get().load(podcast.getArtworkUrlBig()).placeholder(R.drawable.placeholder).fit().centerCrop().
                            into(holder.coverImage);
                } else {
                    Picasso.get().load(R.drawable.placeholder).fit().centerCrop().
                            into(holder.coverImage);
                }
                holder.textLayout.setBackgroundColor(podcast.getDominantColor());
                holder.coverImage.setBackgroundColor(podcast.getDominantColor());
                break;

        }



    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Every view type shares the same item layout
        View v = inflater.inflate(R.layout.item_menu_podcast, viewGroup, false);
        return new EpisodeViewHolder(v);
    }

    /**
     * Holds the row views once per inflated layout. It forwards whole-row taps and long presses to
     * the adapter's callbacks using the holder's current adapter position.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView coverImage;
        private LinearLayout textLayout;

        public EpisodeViewHolder(View iv)
        {
            super(iv);
            titleText = iv.findViewById(R.id.episodeTitle);
            subtitleText = iv.findViewById(R.id.podcastTitle);

            coverImage = iv.findViewById(R.id.cover);
            textLayout = iv.findViewById(R.id.textLayout);

            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }

        public void onClick(View v)
        {
            // NO_POSITION is returned while the row is being removed or the layout is pending, so
            // callbacks never receive an invalid index.
            if (clickCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                // The cover ImageView is passed along with the view and position.
                clickCallback.itemClick(v, getAdapterPosition(), coverImage);
            }
        }

        public boolean onLongClick(View v)
        {
            if (longClickCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                longClickCallback.onLongClick(v, getAdapterPosition());
            }
            // Always reports the long press as consumed, even without a callback, so a long press
            // does not also produce a click.
            return true;
        }
    }
}
