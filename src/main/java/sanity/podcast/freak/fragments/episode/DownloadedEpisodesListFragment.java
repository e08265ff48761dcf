/*
 * Shows the episodes that UserDataManager reports as downloaded, using the shared list machinery
 * of EpisodeListFragment. On top of the parent's view, it adds the section header decoration,
 * selects sort id 1 and sets a download-specific empty text and icon. Removing an episode from
 * this list deletes its downloaded data from disk, not just the row. updateEpisodeList refills the
 * inherited episodeList in place from UserDataManager.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;

public class DownloadedEpisodesListFragment extends EpisodeListFragment {


    public static DownloadedEpisodesListFragment newInstance() {
        return new DownloadedEpisodesListFragment();
    }



    @Override
    public List<Episode> getDefaultEpisodeList() {
        // Uses the userDataManager field inherited from EpisodeListFragment.
        return userDataManager.getDownloadedEpisodesData();
    }





    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Must follow super.onCreateView, which supplies recyclerView; decorated records that the
        // header decoration is now attached.
        recyclerView.addItemDecoration(headersDecoration);
        decorated = true;
        currentSortId = 1;

        setEmptyText(getString(R.string.emptyTextDownload));
        setEmptyIcon(CommunityMaterial.Icon.cmd_download.getName());
        return view;
    }

    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {
        // Removing a row here deletes the episode's downloaded data from disk through
        // UserDataManager.
        UserDataManager.getInstance(getActivity()).deleteEpisodeFromDisk(episode);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    public void updateEpisodeList() {
        // Cleared and refilled rather than replaced, so the same list instance is kept.
        episodeList.clear();
        episodeList.addAll( UserDataManager.getInstance(getActivity()).getDownloadedEpisodesData());
        notifyDataSetChanged();
        handleEmptyState();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.downloaded;
    }
}
