/*
 * Shows the episodes that UserDataManager reports as still downloading. Removing one first asks
 * DownloadEpisodeService to cancel its download, then deletes the episode's data from disk.
 * updateEpisodeList refills the inherited episodeList in place and re-evaluates the empty state.
 * The empty-state text is set before the parent builds the view, and no custom icon is set.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class DownloadingInProgressEpisodesListFragment extends EpisodeListFragment {




    public static DownloadingInProgressEpisodesListFragment newInstance() {
        return new DownloadingInProgressEpisodesListFragment();
    }






    @Override
    public List<Episode> getDefaultEpisodeList() {
        return UserDataManager.getInstance(getActivity()).getDownloadingInProgressEpisodesData();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the parent's onCreateView, unlike the sibling lists that set it afterwards.
        setEmptyText(getString(R.string.emptyTextDownloading));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {
        // Requests cancellation through DownloadEpisodeService first, then removes whatever the
        // episode has on disk.
        DownloadEpisodeService.startActionCancelDownloadEpisode(getContext(), episode);
        UserDataManager.getInstance(getActivity()).deleteEpisodeFromDisk(episode);
    }

    @Override
    public void updateEpisodeList() {
        // Cleared and refilled from a fresh query, so downloads that finished since the last
        // refresh drop off the list.
        episodeList.clear();
        List<Episode> list =  UserDataManager.getInstance(getActivity()).getDownloadingInProgressEpisodesData();
        episodeList.addAll(list);
        notifyDataSetChanged();
        handleEmptyState();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.downloading;
    }


}
