/*
 * Displays one episode as a banner: the episode image or podcast artwork over the podcast's
 * dominant colours, with the podcast title, episode title and summary. newInstance puts the
 * Episode into the arguments as a Parcelable, onCreate reads it back, and onCreateView needs it to
 * be present. Cover loading tries the episode image first, falls back to the podcast artwork, and
 * then to a placeholder. Taps and long presses go to listeners that the host sets after creating
 * the fragment.
 */
package sanity.podcast.freak;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import sanity.itunespodcastcollector.podcast.data.Episode;

public class PodcastBannerFragment extends Fragment {
    /**
     * Key under which newInstance stores the episode in the argument bundle.
     */
    private static final String ARG_EPISODE = "param1";

    private Episode episode;

    private OnPodcastBannerClick clickListener;
    private OnPodcastBannerLongClick longClickListener;

    private View rootView;
    ImageView coverImage;


    /**
     * Instances are built through this method so that the episode is kept in the arguments when
     * the fragment is recreated.
     */
    public static PodcastBannerFragment newInstance(Episode episode) {
        PodcastBannerFragment fragment = new PodcastBannerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EPISODE, episode);
        fragment.setArguments(args);
        return fragment;
    }

    public Episode getEpisode() {
        return episode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            episode = getArguments().getParcelable(ARG_EPISODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.podcast_banner_fragment, container, false);
        coverImage = rootView.findViewById(R.id.cover);

        // Image order: the episode image URL; the podcast artwork if that load fails; the podcast
        // artwork when the episode has no image; otherwise the placeholder alone.
        if(episode.getImageUrl() != null && !episode.getImageUrl().isEmpty()) {
            Picasso.get().load(episode.getImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed episode image is retried with the podcast artwork if the
                            // podcast has one.
                            String artworkUrl = episode.getPodcast().getArtworkUrlBig();
                            if (artworkUrl != null && !artworkUrl.isEmpty()) {
                                Picasso.get().load(artworkUrl)
                                        .placeholder(R.drawable.placeholder)
                                        .fit()
                                        .centerCrop()
                                        .into(coverImage);
                            }
                            // The episode's image URL is overwritten with the podcast artwork even
                            // when that is null or empty, so later reads of getImageUrl return the
                            // artwork value instead of the failed URL.
                            episode.setImageUrl(episode.getPodcast().getArtworkUrlBig());
                        }
                    });

        } else if(episode.getPodcast().getArtworkUrlBig() != null && !episode.getPodcast().getArtworkUrlBig().isEmpty()){
            Picasso.get().load(episode.getPodcast().getArtworkUrlBig())
                    .placeholder(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(coverImage);
        } else {
            Picasso.get().load(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(coverImage);
        }
        RelativeLayout parentView = rootView.findViewById(R.id.parent_view);
        // The outer view uses the dominant colour and the cover strip uses the dark variant. Both
        // are read exactly as set on the podcast, with no defaults applied here.
        parentView.setBackgroundColor(episode.getPodcast().getDominantColor());

        LinearLayout coverLayout = rootView.findViewById(R.id.coverLayout);
        coverLayout.setBackgroundColor(episode.getPodcast().getDominantColorDark());

        TextView textView = rootView.findViewById(R.id.textTitle);
        textView.setText(episode.getPodcast().getCollectionName());

        textView = rootView.findViewById(R.id.textEpisode);
        textView.setText(CommonOperations.trimDescription(episode.getTitle()));

        textView = rootView.findViewById(R.id.textDesc);
        textView.setText(CommonOperations.trimDescription(episode.getSummary()));

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    // The listener receives the cover ImageView, not the view that was tapped.
                    clickListener.onPodcastBannerClick(coverImage);
                }
            }
        });

        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(longClickListener != null) {
                    longClickListener.onPodcastBannerLongClicked(v);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the click listener is dropped on detach; the long-click listener stays set.
        clickListener = null;
    }


    public void setOnPodcastBannerClicked(OnPodcastBannerClick listener) {
        this.clickListener = listener;
    }

    public void setOnPodcastBannerLongClick(OnPodcastBannerLongClick listener) {
        this.longClickListener = listener;
    }

    public interface OnPodcastBannerClick
    {
        public void onPodcastBannerClick(ImageView view);
    }
    public interface OnPodcastBannerLongClick
    {
        public void onPodcastBannerLongClicked(View view);
    }


}
