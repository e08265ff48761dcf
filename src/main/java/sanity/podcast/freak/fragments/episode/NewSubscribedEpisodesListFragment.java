/*
 * Shows the episodes that UserDataManager reports as new for subscribed podcasts. The initial load
 * and every refresh call getNewSubscribedEpisodes with the same arguments, so both produce the
 * same set. It adds the section header decoration, selects sort id 1 and sets its own empty text
 * and icon. Removing an episode only takes it out of the new set through UserDataManager. The
 * onCreate override only delegates to the parent.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.R;

public class NewSubscribedEpisodesListFragment extends EpisodeListFragment {




    public static NewSubscribedEpisodesListFragment newInstance() {
        return new NewSubscribedEpisodesListFragment();
    }



    @Override
    public List<Episode> getDefaultEpisodeList() {
        // Same arguments as in updateEpisodeList, so the first load and later refreshes match.
        return userDataManager.getNewSubscribedEpisodes(1000, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addItemDecoration(headersDecoration);
        decorated = true;
        currentSortId = 1;

        setEmptyText(getString(R.string.emptyTextSubscribe));
        setEmptyIcon(CommunityMaterial.Icon2.cmd_plus_circle.getName());
        return view;
    }

    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {
        // Removal clears only the episode's new status; nothing is deleted from disk.
        userDataManager.removeEpisodeFromNew(episode);
    }


    @Override
    public void updateEpisodeList() {
        // Skips the refresh if the parent has not created episodeList yet.
        if (episodeList != null) {
            episodeList.clear();
            episodeList.addAll(userDataManager.getNewSubscribedEpisodes(1000, false));
            // Unlike the sibling lists, this refresh does not call handleEmptyState.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.new_string;
    }
}
