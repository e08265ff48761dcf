/*
 * Shows the user's subscribed podcasts from UserDataManager. The list is refilled every time the
 * view is created, and the empty text and icon prompt subscribing. collect does nothing, so this
 * list never fetches from the network.
 */
package sanity.podcast.freak.fragments.podcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;

import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;

public class SubPodcastListFragment extends PodcastListFragment {


    public static SubPodcastListFragment newInstance() {
        return new SubPodcastListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setEmptyText(getString(R.string.emptyTextSubscribe2));
        setEmptyIcon(CommunityMaterial.Icon2.cmd_plus_circle.getName());



        // Refilled on each view creation so subscription changes made elsewhere appear. Because
        // the list is then usually non-empty, onActivityCreated skips collect.
        if (podcastList != null) podcastList.clear();
        List<Podcast> subscribedPodcasts = UserDataManager.getInstance(getActivity()).getSubscribedPodcasts();

        podcastList.addAll(subscribedPodcasts);
        notifyDataSetChanged();
        // Runs after the refill, so the empty text and icon reflect the new contents.
        handleEmptyState();

        return v;
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void collect() {
    }

    @Override
    public int getFragmentNameRes() {
        return R.string.subscriptions;
    }
}
