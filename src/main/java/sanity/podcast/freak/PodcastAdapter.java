/*
 * Shows a mixed list of objects in a RecyclerView, where only Podcast entries are drawn as cards
 * with a title, artist, tag-stripped description, subscribe icon, cover image and background
 * colour. Every view type inflates the same podcast_view layout, but onBindViewHolder fills it
 * only for Podcast items (view type 0). Card colours come from the podcast's dominant colour,
 * which is loaded on a background thread when missing and applied later through the main-thread
 * handler. Clicks and long presses are forwarded with the adapter position to callbacks that the
 * host registers through the setters.
 */
package sanity.podcast.freak;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Podcast;

public class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List items = Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;

    private ClickCallback clickCallback;
    private LongPressCallback longPressCallback;

    /**
     * Created on the thread that builds the adapter, so colour callbacks from the loader thread
     * are posted back to that thread's looper before they touch views.
     */
    private Handler handler = new Handler();
    private void applyDominantColor(PodcastViewHolder holder, Podcast podcast) {
        // A dominant colour of 0 means none is known yet. Dark grey defaults are set and shown at
        // once, then loadColors runs on a new thread and its callback recolours the card.
        if(podcast.getDominantColor() == 0) {
            // default colors
            podcast.setDominantColor(Color.parseColor("#303030"));
            podcast.setDominantColorDark(Color.parseColor("#1e1e1e"));
            holder.cardView.setCardBackgroundColor(podcast.getDominantColor());
            podcast.setOnColorsLoadedCallback((podcastToCallback -> {
                handler.post(()-> {
                            // Holders are recycled, so the card is recoloured only if it still
                            // shows the podcast whose colours just loaded.
                            if(holder.podcast == podcastToCallback)
                                holder.cardView.setCardBackgroundColor(podcastToCallback.getDominantColor());
                        });

            }));
            new Thread(()-> podcast.loadColors()).start();
        } else
            holder.cardView.setCardBackgroundColor(podcast.getDominantColor());
    }

    public PodcastAdapter(Context context, List<Object> podcasts) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = podcasts;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Podcast items are type 0; anything else is type 1.
        if(items.get(position) instanceof Podcast) return 0;
        else return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) != 1) {
            PodcastViewHolder podcastViewHolder = (PodcastViewHolder) holder;
            Podcast podcast = (Podcast)items.get(position);

            podcastViewHolder.titleView.setText(podcast.getCollectionName());
            podcastViewHolder.artistView.setText(podcast.getArtistName());

            podcastViewHolder.descriptionView.setText(podcast.getDescription());

            podcastViewHolder.podcast = podcast;

            // simple html tag removal

            String desc = podcast.getDescription().replaceAll("\\<[^>]*>", "").replaceAll("(\r\n|\n)", "");
            // This copy replaces the text set above. The regex drops everything from '<' to the
            // next '>' and then removes line breaks, e.g. "<p>New</p>\nshow" becomes "Newshow".
            podcastViewHolder.descriptionView.setText(desc);
            applyDominantColor(podcastViewHolder, podcast);
            // subscribe state icon
            if(podcast.isSubscribed() ||UserDataManager.getInstance(context).isPodcastSubscribed(podcast)) {
                // The podcast is shown as subscribed when either its own flag or UserDataManager
                // says so; otherwise a plus icon is shown.
                podcastViewHolder.subscribeButton.getIcon().icon("cmd_check_circle_outline");
            } else {
                podcastViewHolder.subscribeButton.getIcon().icon("cmd_plus_circle");
            }
            if(podcast.getArtworkUrlBig() != null && !podcast.getArtworkUrlBig().isEmpty()) {
                Picasso.get().load(podcast.getArtworkUrlBig())
                        .placeholder(R.drawable.placeholder)
                        .fit()
                        .centerCrop()
                        .into(((PodcastViewHolder) holder).coverView);
            } else {
                // With no artwork URL, any pending load for this recycled view is cancelled, so an
                // earlier podcast's cover cannot arrive after the placeholder is set.
                Picasso.get().cancelRequest(podcastViewHolder.coverView);
                podcastViewHolder.coverView.setImageResource(R.drawable.placeholder);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The same card layout is inflated whatever the view type.
        View view = inflater.inflate(R.layout.podcast_view, viewGroup, false);
        return new PodcastViewHolder(view);
    }

    public void setClickCallback(ClickCallback callback) {
        this.clickCallback = callback;
    }
    public void setLongPressCallback(LongPressCallback callback) {
        this.longPressCallback = callback;
    }



    public class PodcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private TextView titleView;
        private TextView artistView;
        private TextView descriptionView;
        private ImageView coverView;
        private IconicsImageView subscribeButton;
        private CardView cardView;
        private Podcast podcast;

        public PodcastViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textView);
            artistView = view.findViewById(R.id.episodeDesc);
            descriptionView = view.findViewById(R.id.date);
            coverView = view.findViewById(R.id.appIcon);
            subscribeButton = view.findViewById(R.id.subscribe);
            cardView = view.findViewById(R.id.main_container);


            // The cover is fixed at 100 dp converted to pixels, e.g. 200 px at density 2.0.
            int size = (int) (context.getResources().getDisplayMetrics().density * 100);

            coverView.getLayoutParams().height = size;
            coverView.getLayoutParams().width = size;

            // The subscribe button and the whole card share this listener, so the callback can
            // tell them apart only by the View it receives.
            subscribeButton.setOnClickListener(this);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is negative when the holder no longer maps to an item, and such
            // clicks are ignored.
            if(getAdapterPosition() < 0) return;
            if(clickCallback != null)
                clickCallback.itemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if(longPressCallback != null)
                longPressCallback.longPressed(v, getAdapterPosition());
            // Returning false leaves the long press unconsumed, so Android still delivers a normal
            // click when the finger lifts.
            return false;
        }
    }

    public interface ClickCallback {
        void itemClick(View v, int position);
    }
    public interface LongPressCallback {
        void longPressed(View v, int position);
    }
}
