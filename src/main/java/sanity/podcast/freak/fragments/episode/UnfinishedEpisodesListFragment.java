/*
 * Shows the episodes that UserDataManager reports as unfinished. The initial list and every
 * refresh come from getUnfinishedEpisodesData. Removing an episode discards its stored user data
 * through UserDataManager. updateEpisodeList refills the inherited episodeList in place and
 * re-evaluates the empty state, and it skips the refresh when the list does not exist yet.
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

public class UnfinishedEpisodesListFragment extends EpisodeListFragment {


    public static UnfinishedEpisodesListFragment newInstance() {
        return new UnfinishedEpisodesListFragment();

    }




    @Override
    public List<Episode> getDefaultEpisodeList() {
        return userDataManager.getUnfinishedEpisodesData();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setEmptyText(getString(R.string.emptyTextUnfinished));

        return view;
    }

    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {
        // Removes the episode's stored user data, not just its row in this list.
        UserDataManager.getInstance(getActivity()).removeUserEpisodeData(episode);
    }


    @Override
    public void updateEpisodeList() {
        // Returns early when the parent has not created episodeList yet.
        if (episodeList == null) {
            return;
        }
        episodeList.clear();
        episodeList.addAll(UserDataManager.getInstance(getActivity()).getUnfinishedEpisodesData());
        notifyDataSetChanged();
        handleEmptyState();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.unfinished;
    }
}
