/*
 * Shows the episodes of the playlist named CommonConstants.MY_PLAYLIST and lets the adapter edit
 * that playlist. playlistName is assigned before the parent's onCreateView runs, so any load done
 * there through getDefaultEpisodeList finds the name set. The list starts on sort id 5. Removing
 * an episode takes it out of the playlist only. updateEpisodeList rereads the playlist and
 * re-evaluates the empty state.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;

public class PlaylistEpisodesListFragment extends EpisodeListFragment {



    public static PlaylistEpisodesListFragment newInstance() {
        return new PlaylistEpisodesListFragment();
    }




    @Override
    public List<Episode> getDefaultEpisodeList() {
        // Reads playlistName, which stays null until onCreateView assigns it.
        return userDataManager.getPlaylist(playlistName).getEpisodes();
    }




    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Has to precede super.onCreateView so that the list loaded during it refers to this
        // playlist.
        playlistName = CommonConstants.MY_PLAYLIST;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        currentSortId = 5;

            // Points the adapter's playlist edits at the same playlist this fragment displays.
            episodeAdapter.setPlaylistNameToModify(playlistName);
            notifyDataSetChanged();





        setEmptyText(getString(R.string.emptyTextMyPlaylist));
        setEmptyIcon(CommunityMaterial.Icon.cmd_dots_vertical.getName());
        return view;
    }

    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {
        // Removes the episode from this playlist only; the episode and its downloaded data are
        // left as they are.
        UserDataManager.getInstance(getActivity()).removeEpisodeFromPlaylist(episode, playlistName);
    }


    @Override
    public void updateEpisodeList() {
        // Returns early when the parent has not created episodeList yet, so nothing is read before
        // the view exists.
        if (episodeList == null) {
            return;
        }
        episodeList.clear();
        episodeList.addAll(UserDataManager.getInstance(getActivity()).getPlaylist(playlistName).getEpisodes());
        notifyDataSetChanged();
        handleEmptyState();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.my_playlist;
    }


 }
