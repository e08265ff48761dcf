/*
 * Runs a search for each query. It clears the inherited element list, then hands the term to a
 * SearchTask on a worker thread, which adds podcasts and possibly episodes. The task hides the
 * progress bar when done and shows noResultsSnackbar if nothing was found. The snackbar's explore
 * action sends the user to MenuActivity to collect new content. remoteConfig and
 * forceDetailedSearch are read by SearchTask to decide whether episodes are searched too.
 */
package sanity.podcast.freak.fragments.podcast;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.R;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.fragments.MixedListFragment;

public class SearchPodcastListFragment extends MixedListFragment {
    /**
     * Supplies the db_search_active flag that SearchTask checks.
     */
    FirebaseRemoteConfig remoteConfig;
    Snackbar noResultsSnackbar;
    /**
     * When true, SearchTask runs the episode search even if the remote flag is off.
     */
    boolean forceDetailedSearch =false;

    public SearchPodcastListFragment() {
    }

    /**
     * Must be called after onCreateView, which creates noResultsSnackbar and the progress bar.
     * Clearing and notifying first empties the visible list before new results arrive.
     */
    public void collectBySearchTerm(final String searchTerm) {
        ProgressBar progressBar = getView().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        if( noResultsSnackbar.isShown())
            noResultsSnackbar.dismiss();

        elements.clear();
        notifyDataSetChanged();


        StandardPodcastCollector collector = new StandardPodcastCollector();
        thread = new Thread(new SearchTask(this,collector,searchTerm,progressBar));
        thread.start();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Indefinite snackbar anchored to the activity's parent_view. Its action toasts when
        // offline, otherwise starts MenuActivity with the collect action.
        noResultsSnackbar =  Snackbar.make(getActivity().findViewById(R.id.parent_view), R.string.no_results, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.explore, view -> {
                    if (!CommonOperations.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.need_internet), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getContext(), MenuActivity.class);
                        intent.setAction("podcastgo.COLLECT_NEW_ACTION");
                        CommonOperations.startActivity(getActivity(), intent);

                    }

                });
        remoteConfig = FirebaseRemoteConfig.getInstance();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyDataSetChanged();
    }

    public static SearchPodcastListFragment newInstance() {
        return new SearchPodcastListFragment();
    }
}
