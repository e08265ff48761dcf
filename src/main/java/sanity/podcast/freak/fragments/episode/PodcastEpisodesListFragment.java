/*
 * Shows the episodes of one podcast that are placed into the inherited episodeList from outside
 * this fragment; this fragment does not query UserDataManager for the list itself. On each resume
 * and refresh, it looks up each episode's stored user data and copies it onto the episode object
 * in place. The parent view's background takes the color given through setColor, either
 * immediately or on the next onResume if the view does not exist yet. The list header is turned
 * off when the instance is created.
 */
package sanity.podcast.freak.fragments.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;

public class PodcastEpisodesListFragment extends EpisodeListFragment {

    /**
     * Scratch holder reused inside the updateEpisodeList loop; it has no meaning outside that
     * loop.
     */
    private Episode currentEpisodeData;
    /**
     * Kept so that onResume can apply a color that was set before the view existed.
     */
    private int color;




    public static PodcastEpisodesListFragment newInstance() {
        PodcastEpisodesListFragment fragment =  new PodcastEpisodesListFragment();
        // Set on the new instance before any lifecycle callback runs.
        fragment.showHeader = false;
        return fragment;
    }




    @Override
    public List<Episode> getDefaultEpisodeList() {
        // Returns a copy, so changes to the result do not alter episodeList itself.
        return new ArrayList<>(episodeList);
    }



    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.addItemDecoration(headersDecoration);
        decorated = true;
        currentSortId = 1;


        return view;
    }

    /**
     * Removal has no stored side effect for this list.
     */
    @Override
    protected void onEpisodeRemovedFromList(Episode episode) {

    }

    @Override
    public void onResume() {
        super.onResume();
        ((RelativeLayout)getView().findViewById(R.id.parent_view)).setBackgroundColor(color);
        // Merges the latest stored progress and state into the shown episodes each time the
        // fragment returns to the foreground.
        updateEpisodeList();
        notifyDataSetChanged();
    }




    public void setColor(int color) {
        this.color = color;
        // Before onCreateView or after the view is destroyed there is no view; the stored color is
        // applied in onResume instead.
        if (getView() != null) {
            ((RelativeLayout) getView().findViewById(R.id.parent_view)).setBackgroundColor(color);
        }
    }

    @Override
    public void updateEpisodeList() {
        for (Episode episode : episodeList) {
            currentEpisodeData = UserDataManager.getInstance(getActivity()).getEpisodeData(episode);
            // Episodes with no stored user data keep their current fields unchanged.
            if (currentEpisodeData != null) {
                episode.copyUserData(currentEpisodeData);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.episodes;
    }
}
