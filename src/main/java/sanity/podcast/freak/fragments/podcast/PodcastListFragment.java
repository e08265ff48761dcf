/*
 * Shows podcasts in a RecyclerView whose adapter is built over podcastList, the same synchronized
 * list that subclasses' background collectors append to. The lifecycle drives the work in order.
 * onCreateView creates the adapter and layout manager. onActivityCreated calls the subclass's
 * collect only while the list is empty. onResume runs the updatePodcasts hook, and onDestroy calls
 * stopCollecting. Clicks either toggle a subscription through UserDataManager and redraw that row,
 * or open PodcastDetailsActivity with the clicked podcast. notifyDataSetChanged posts adapter
 * refreshes to the UI thread, so worker threads can call it.
 */
package sanity.podcast.freak.fragments.podcast;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.PodcastAdapter;
import sanity.podcast.freak.PreCachingLayoutManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.fragments.MyListFragment;

public abstract class PodcastListFragment extends MyListFragment implements PodcastAdapter.ClickCallback {

    /**
     * Written by collector threads and read by the adapter, which is handed this same list object;
     * the wrapper serializes single calls. itemClick casts its entries to Podcast.
     */
    protected List<Object> podcastList = Collections.synchronizedList(new ArrayList());
    protected PodcastAdapter podcastDataAdapter;
    protected RecyclerView recyclerView;
    /**
     * Set by subclasses' collect to the worker thread they start.
     */
    protected Thread thread;

    /**
     * Runs on every onResume; empty here, so subclasses that don't sync subscription state need
     * not override it.
     */
    protected void updatePodcasts() {
        //is to be implemented by individual fragments.
    }

    @Override
    protected boolean isListEmpty() {
        return podcastList.isEmpty();
    }

    public abstract void collect();

    /**
     * Called from onDestroy; does nothing unless a subclass overrides it.
     */
    protected void stopCollecting() {

    }

    /**
     * A click on the subscribe view flips both the stored subscription and the item's flag, then
     * redraws only that row; any other view opens details. Negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void itemClick(View view, int position) {
        if (position < 0) return;

        if (view.getId() == R.id.subscribe) {
            final Podcast p = (Podcast) podcastList.get(position);

            if (!UserDataManager.getInstance(getActivity()).isPodcastSubscribed(p)) {
                UserDataManager.getInstance(getActivity()).subscribePodcast((getActivity()), p);
                p.setSubscribed(true);
                Toast.makeText(getActivity(), p.getCollectionName() + getString(R.string.subscribed_b), Toast.LENGTH_SHORT).show();
            } else {
                UserDataManager.getInstance(getActivity()).unsubscribePodcast(p);
                p.setSubscribed(false);
                Toast.makeText(getActivity(), p.getCollectionName() + getString(R.string.unsubscribed), Toast.LENGTH_SHORT).show();

            }
            podcastDataAdapter.notifyItemChanged(position);
        } else {
            final Podcast p = (Podcast) podcastList.get(position);

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.downloading));
            dialog.setMessage(getString(R.string.collecting_data));
            dialog.setCancelable(false);
            // The worker only posts back to the UI thread, so the dialog is dismissed in the same
            // UI task that starts PodcastDetailsActivity with the podcast as an extra.
            Thread thread = new Thread(() -> getActivity().runOnUiThread(() -> {

                final Intent intent = new Intent(getActivity(), PodcastDetailsActivity.class);
                intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", p);
                dialog.dismiss();
                CommonOperations.startActivity(getActivity(),intent);

            }));
            dialog.show();
            thread.start();
        }
    }

    public void notifyDataSetChanged() {
        // getActivity() is null once detached, so the refresh is skipped; otherwise it is posted
        // to the UI thread, which lets background threads call this.
        if(getActivity()==null) return;
        getActivity().runOnUiThread(() -> podcastDataAdapter.notifyDataSetChanged());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only an empty list triggers collect, so a list a subclass already filled in onCreateView
        // is not fetched again.
        if(podcastList.isEmpty()) {
            podcastList.clear();
            collect();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        this.recyclerView = (RecyclerView) v.findViewById(R.id.search_results_list);
        // The adapter holds podcastList itself, so later additions appear after a notify call
        // without recreating the adapter.
        this.podcastDataAdapter = new PodcastAdapter(v.getContext(), podcastList);
        this.podcastDataAdapter.setClickCallback(this);
        PreCachingLayoutManager llm = new PreCachingLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(llm);
        this.recyclerView.setAdapter(this.podcastDataAdapter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCollecting();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the UserDataManager instance when the view is torn down.
        UserDataManager.getInstance(getActivity()).finishInstance();
    }

    @Override
    public void onResume() {

        super.onResume();
        updatePodcasts();
    }


}
