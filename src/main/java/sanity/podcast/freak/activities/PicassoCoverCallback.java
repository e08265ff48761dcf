/*
 * Picasso callback for a newly applied cover URL. On success it reapplies the podcast's colours
 * and refreshes the activity's episode list. On failure it loads the placeholder into the cover
 * view at the same square size.
 */
package sanity.podcast.freak.activities;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import sanity.podcast.freak.R;

class PicassoCoverCallback implements Callback {
    final PodcastDetailsActivity activity;
    final int size;

    PicassoCoverCallback(PodcastDetailsActivity activity, int size) {
        this.activity = activity;
        this.size = size;
    }

    @Override
    public void onSuccess() {
        activity.applyCoverColors();
        activity.episodesFragment.setEpisodes(activity.episodes);
        activity.episodesFragment.notifyDataSetChanged();
    }

    @Override
    public void onError(Exception e) {
        Picasso.get().load(R.drawable.placeholder).resize(size, size).into(activity.coverView);
    }
}
