/*
 * Lists trending podcasts for the user's country, optionally narrowed to the category passed to
 * newInstance. collect fetches them on a worker thread through StandardPodcastCollector, appends
 * them to the shared podcastList and posts a redraw. Subscription toggling and opening details
 * come from PodcastListFragment.
 */
package sanity.podcast.freak.fragments.podcast;

import android.os.Bundle;

import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;

public class TrendingPodcastListFragment extends PodcastListFragment {

    StandardPodcastCollector collector;

    public static TrendingPodcastListFragment newInstance(String categoryId) {
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        TrendingPodcastListFragment fragment = new TrendingPodcastListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void collect() {

        collector = new StandardPodcastCollector();
        // categoryId is read from the arguments at call time; null selects the country-wide list.
        String categoryId = getArguments().getString("categoryId");
        final String country = PreferenceDataManager.getCountry(getActivity()).toLowerCase();

        thread = new Thread(() -> {

            try {
                List<Podcast> podcasts;

                // The category call takes the category first and the country second; the country
                // call takes only the lowercased country.
                if (categoryId != null)
                    podcasts = collector.getPodcastsByCategory(categoryId, country);
                else
                    podcasts = collector.getPodcastsByCountry(country);
                podcastList.addAll(podcasts);

                notifyDataSetChanged();
            } catch (Throwable e) {
                // Errors are only printed; no toast or progress bar is updated, so the list just
                // stays as it was.
                e.printStackTrace();
            }

        });

        thread.start();
    }


    @Override
    public int getFragmentNameRes() {
        return R.string.trending;
    }


}
