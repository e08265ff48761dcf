/*
 * Runs one search off the UI thread for SearchPodcastListFragment, writing straight into the
 * fragment's element list and calling its notifyDataSetChanged after each addition. Podcasts are
 * searched first. Matching episodes are then fetched through RetrofitHandler when the remote flag
 * or the fragment's force flag allows it. finishSearch ends every path, hiding the progress bar
 * and showing the no-results snackbar if the list is empty.
 */
package sanity.podcast.freak.fragments.podcast;

import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.my.server.RetrofitHandler;

class SearchTask implements Runnable {
    final SearchPodcastListFragment fragment;
    final StandardPodcastCollector collector;
    final ProgressBar progressBar;
    final String searchTerm;

    SearchTask(SearchPodcastListFragment fragment, StandardPodcastCollector collector, String searchTerm, ProgressBar progressBar) {
        this.fragment = fragment;
        this.collector = collector;
        this.progressBar = progressBar;
        this.searchTerm = searchTerm;
    }

    @Override
    public void run() {
        try {
            // Podcast search failures are ignored, so the episode search can still run.
            try {
                List<Podcast> podcasts = collector.getPodcasts(searchTerm);
                fragment.elements.addAll(podcasts);
               fragment.notifyDataSetChanged();
            } catch (Exception e){
            //do nothing
            }

            // The detailed episode search runs only if db_search_active is true or
            // forceDetailedSearch is set. finishSearch is then called inside the callback after
            // all episodes are added, so the progress bar stays visible until they arrive.
            if (fragment.remoteConfig.getBoolean("db_search_active") || fragment.forceDetailedSearch) {
                new RetrofitHandler(fragment.getActivity()).searchDetailedEpisodes(searchTerm, null, null, 999, null, episodes -> {
                    for (Episode e2 : episodes) {
                        //is episode already in database?
                        Episode episodeDB = UserDataManager.getInstance(fragment.getActivity()).getEpisodeData(e2);
                        if (episodeDB != null) {
                            Episode copy = UserDataManager.getInstance(fragment.getActivity()).copyFromRealm(episodeDB);
                            e2 = copy;
                        }
                        fragment.elements.add(e2);
                        fragment.notifyDataSetChanged();
                    }
                    finishSearch();

                },null);


            } else {
                finishSearch();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            finishSearch();

        }


    }
    /**
     * Returns when the fragment is detached. Otherwise it hides the bar and, if neither search
     * added anything, shows the no-results snackbar.
     */
    public void finishSearch() {
        if(fragment.getActivity()==null) return;
        fragment.getActivity().runOnUiThread(()->progressBar.setVisibility(View.GONE));

        if (fragment.elements.isEmpty() && fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(() -> fragment.noResultsSnackbar.show());

    }
}
