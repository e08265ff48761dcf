/*
 * Runs a search as a Runnable and fills the fragment's shared elements list, first with podcasts
 * from the collector, then with episodes from the server search when the remote flag or
 * forceDetailedSearch is set. Server episodes that have stored user data are replaced by a copy of
 * that stored record. The direct path, the episode callback and the error path all end in
 * onSearchFinished, which hides the progress bar and shows the snackbar if no results were added.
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

class SearchCollectionTask implements Runnable {
    final StandardPodcastCollector collector;
    final String searchTerm;
    final ProgressBar progressBar;
    final SearchPodcastListFragment fragment;

    SearchCollectionTask(SearchPodcastListFragment fragment, StandardPodcastCollector collector, String searchTerm, ProgressBar progressBar) {
        this.fragment = fragment;
        this.collector = collector;
        this.searchTerm = searchTerm;
        this.progressBar = progressBar;
    }

    public void onSearchFinished() {
        // A null activity means the fragment is detached, so both UI updates are skipped.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            //nothing found, show the snackbar
            if (fragment.elements.isEmpty() && fragment.getActivity() != null)
                fragment.getActivity().runOnUiThread(() -> fragment.snackbar.show());
        }
    }

    @Override
    public void run() {
        try {
            List<Podcast> tmpPodcastList;
            // A collector failure is swallowed here so the server episode search can still run.
            try {
                tmpPodcastList = collector.getPodcasts(searchTerm);
                fragment.elements.addAll(tmpPodcastList);
                fragment.notifyDataSetChanged();
                //activate detailed search on fly according to app configs
            } catch (Exception e) {
                //podcast search errors are ignored
            }
            if (fragment.remoteConfig.getBoolean("db_search_active") || fragment.forceDetailedSearch) {
                RetrofitHandler retrofitHandler = new RetrofitHandler(fragment.getActivity());
                retrofitHandler.searchDetailedEpisodes(searchTerm, null, null, 999, null, episodes -> {
                    for (Episode episode : episodes) {
                        // Stored user data wins over the server copy; copyFromRealm gives an
                        // unmanaged object to add to the list.
                        Episode userEpisodeData = UserDataManager.getInstance(fragment.getActivity()).getEpisodeData(episode);
                        if (userEpisodeData != null) {
                            episode = UserDataManager.getInstance(fragment.getActivity()).copyFromRealm(userEpisodeData);
                        }
                        fragment.elements.add(episode);
                        fragment.notifyDataSetChanged();
                    }
                    onSearchFinished();
                }, null);
            } else
                onSearchFinished();
        } catch (Throwable e) {
            e.printStackTrace();
            onSearchFinished();
        }
    }
}
